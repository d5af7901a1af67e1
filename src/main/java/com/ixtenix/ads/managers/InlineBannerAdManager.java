/*
 * Routes inline banner ad calls from a game, each keyed by a pop-up id, to one InlineBannerAdapter
 * chosen during provider setup. Setup runs as tasks posted to the UI handler. Each task gives the
 * adapter the game's callback, the event handler and the config's retry time, and then stores it.
 * Until such a task has run, every fetch, show, close, click, disappear and show-fail call does
 * nothing. The game callback can arrive before or after setup, because both paths hand it to the
 * adapter.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.InlineBannerAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.configuration.InlineBannerConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.events.InlineBannerEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7InlineBanner;
import com.ixtenix.ads.nativeads.GameAdCallback;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.funnetworks.util.Log;

import java.util.ArrayList;
import java.util.List;

public class InlineBannerAdManager extends CommonAdManager<InlineBannerConfig> implements O7InlineBanner {

    public final String TAG = InlineBannerAdManager.class.getSimpleName();

    /**
     * Same object the base class receives as its event handler, kept here under its inline-banner
     * type so it can be handed to the adapter.
     */
    private InlineBannerEventHandler eventHandler;
    /**
     * Activity passed to the constructor; fetch, show, close, click and disappear use this one,
     * while adapter setup uses getActivity() from the base class.
     */
    private Activity activity;

    private GameAdCallback callback;

    /**
     * The InlineBannerAdapter set up most recently. If the provider list holds more than one, the
     * last setup task to run replaces the earlier ones. It is written only inside tasks run by the
     * UI handler.
     */
    private InlineBannerAdapter mAdapter;

    public InlineBannerAdManager(final Activity activity,
                                 final ConfigurationParser configurationParser, final AdSelector adSelector,
                                 final AdProvidersRegistry adProvidersRegistry,
                                 final Handler uiHandler, final Handler handler,
                                 final DeviceSizeProvider deviceSizeProvider,
                                 final BaseEventHandler eventHandler,
                                 final AdSummaryEventHandler adSummaryEventHandler) {
        super(activity, configurationParser, adSelector, adProvidersRegistry, uiHandler, handler,
                O7AdType.GAME_AD_INLINE_BANNER, deviceSizeProvider, eventHandler, adSummaryEventHandler);
        // Construction fails with a ClassCastException unless the handler passed in is an
        // InlineBannerEventHandler.
        this.eventHandler = (InlineBannerEventHandler) eventHandler;
        this.activity = activity;
    }

    @Override
    public List<String> getGridProviderList() {
        final InlineBannerConfig inlineBannerConfig = getManagerConfig();
        // The grid's ad providers are set up before the first grid is kept, with no config yet.
        return inlineBannerConfig == null ? new ArrayList<String>() : inlineBannerConfig.inlineBannerAdProviderList;
    }

    @Override
    public Class<InlineBannerConfig> getManagerConfigClass() {
        return InlineBannerConfig.class;
    }

    @Override
    protected void setupProviders() {
        com.ixtenix.funnetworks.util.Log.v(
                TAG, "InlineBannerAdManager: setupProviders, List size: " + getGridAndRegisteredProviders().size());

        // Each adapter gets its own task on the UI handler, so setup finishes after this method
        // returns, in the order the tasks were posted.
        for (final BaseAdapter adapter : getGridAndRegisteredProviders()) {
            getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Adapters already marked done are skipped, so a repeated setup pass neither
                    // sets an adapter up twice nor reassigns mAdapter to it.
                    if (!adapter.isSetupDone()) {
                        if (adapter instanceof InlineBannerAdapter) {
                            ((InlineBannerAdapter) adapter).setup(getActivity(), callback);
                            mAdapter = (InlineBannerAdapter) adapter;
                            mAdapter.setEventHandler(eventHandler);
                            InlineBannerConfig managerConfig = getManagerConfig();
                            // Without a manager config the retry time is not set here, while the
                            // rest of the setup still goes ahead.
                            if (managerConfig != null) mAdapter.setRetryTime(managerConfig.ad.bannerLoadTimeSecond);
                            adapter.markSetupDone();
                        } else {
                            // Non-inline adapters are never marked done, so this warning is logged
                            // again for each of them on every setup pass.
                            Log.w(TAG, "Registered some ad providers but no InlineBanner provider was registered");
                        }
                    }
                }
            });
        }
    }

    @Override
    public void setGameAdCallback(GameAdCallback callback) {
        this.callback = callback;
        // a game that hands in its callback after the providers' setup gets the ads too
        if (mAdapter != null) mAdapter.setup(getActivity(), callback);
    }

    @Override
    public GameAdCallback getGameAdCallback() {
        return callback;
    }

    @Override
    public void inlineBannerShowFailed(final String popUpId, final String advertiser) {
        if (mAdapter != null) mAdapter.showFail(popUpId, advertiser);
    }

    @Override
    public void startFetchInlineBanner(final String popUpId) {
        // A fetch that arrives before any setup task has run is dropped, not queued for later.
        if (mAdapter != null) mAdapter.fetch(activity, popUpId);
    }

    @Override
    public void inlineBannerShow(final String popUpId) {
        if (mAdapter != null) mAdapter.show(activity, popUpId);
    }

    @Override
    public void inlineBannerClosed(final String popUpId) {
        if (mAdapter != null) mAdapter.close(activity, popUpId, false);
    }

    @Override
    public void inlineBannerClicked(final String popUpId) {
        if (mAdapter != null) mAdapter.click(activity, popUpId);
    }

    @Override
    public void inlineBannerDisappeared(final String popUpId) {
        if (mAdapter != null) mAdapter.disappear(activity, popUpId);
    }
}
