package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.adapters.AdOpenCloseCallback;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A format's manager that loads through its waterfall: a fetch runs the selector over the grid's
 * adapters on the manager's thread and tells the app its one outcome; show hands the loaded
 * adapter this manager as its open/close callback, and the adapter's reports reach the app.
 */
public abstract class WaterfallAdManager<T extends BaseConfig> extends CommonAdManager<T> implements AdOpenCloseCallback {

    /**
     * Volatile because it is written on the manager's thread and read by isLoaded and the UI
     * thread; set and take also hold the lock, so a take and a fresh load do not interleave.
     */
    private volatile BaseAdapter mLoadedAdapter;
    private O7SoftCallbacks mSoftCallback;

    public WaterfallAdManager(Activity activity, ConfigurationParser configurationParser, AdSelector adSelector,
                              AdProvidersRegistry adProvidersRegistry, Handler uiHandler, Handler handler,
                              O7AdType type, DeviceSizeProvider deviceSizeProvider,
                              BaseEventHandler eventHandler, AdSummaryEventHandler adSummaryEventHandler) {
        super(activity, configurationParser, adSelector, adProvidersRegistry, uiHandler, handler, type,
                deviceSizeProvider, eventHandler, adSummaryEventHandler);
    }

    /**
     * @return the config's provider list, empty while there is no grid
     */
    protected abstract List<String> getProviderList(T config);

    @Override
    public List<String> getGridProviderList() {
        T config = getManagerConfig();
        // No config yet (no grid): an empty list rather than null.
        return config == null ? new ArrayList<String>() : getProviderList(config);
    }

    /**
     * Fetches run one after another on the manager's thread; one that finds an ad loaded reports
     * it loaded again.
     */
    public void fetch(final Activity activity) {
        getManagerHandler().post(new Runnable() {
            @Override
            public void run() {
                // An ad that is still loaded is reused, so repeated fetches do not run the
                // waterfall again.
                BaseAdapter adapter = mLoadedAdapter;
                if (adapter == null) {
                    T config = getManagerConfig();
                    // Without a config the fetch fails at once; the selector runs here, on the
                    // manager's thread, not the UI thread.
                    adapter = config == null ? null
                            : getAdSelector().selectAd(activity, config, getGridAndRegisteredProviders());
                    synchronized (WaterfallAdManager.this) {
                        // Under the same lock as takeLoadedAdapter; a failed fetch stores null.
                        mLoadedAdapter = adapter;
                    }
                }
                // Copied to a final local for the UI-thread runnable.
                final BaseAdapter loadedAdapter = adapter;
                getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Read at delivery time, so a callback set while fetching still hears the
                        // outcome.
                        O7AdCallbacks callback = getCallback();
                        if (loadedAdapter == null) {
                            if (callback != null) {
                                callback.onAdLoadFail(getAdType());
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onAdLoadSuccess(new O7AdInfo(getAdType(), loadedAdapter));
                        }
                        // Runs after the app hears success, so a banner's view goes in only once
                        // the load is reported.
                        onAdLoaded(activity, loadedAdapter);
                    }
                });
            }
        });
    }

    /**
     * Called on the UI thread after a fetch has loaded an ad.
     */
    protected void onAdLoaded(Activity activity, BaseAdapter adapter) {
    }

    /**
     * @return the loaded adapter, which the next fetch no longer reuses
     */
    synchronized BaseAdapter takeLoadedAdapter() {
        BaseAdapter adapter = mLoadedAdapter;
        // Cleared so each loaded ad is shown at most once.
        mLoadedAdapter = null;
        return adapter;
    }

    /**
     * Shows the loaded ad once, on the UI thread: a full-page ad is used up by its show.
     */
    public void show(final Activity activity) {
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // Taken before showing, so a second show call fails instead of showing the same ad
                // twice.
                BaseAdapter adapter = takeLoadedAdapter();
                if (adapter == null) {
                    // Reported through the same path as an adapter's own show failure.
                    onAdShownFail(getAdType());
                    return;
                }
                adapter.show(activity, WaterfallAdManager.this);
            }
        });
    }

    public boolean isLoaded() {
        // May turn false at any moment, as a show or hide on another thread takes the ad.
        return mLoadedAdapter != null;
    }

    public void setSoftCallback(O7SoftCallbacks softCallback) {
        // Null turns soft pause and resume into no-ops.
        mSoftCallback = softCallback;
    }

    @Override
    public void onAdShown(BaseAdapter adapter) {
        if (getCallback() != null) {
            getCallback().onAdShowSuccess(new O7AdInfo(getAdType(), adapter));
        }
    }

    @Override
    public void onAdShownFail(O7AdType adType) {
        if (getCallback() != null) {
            getCallback().onAdShowFail(adType);
        }
    }

    @Override
    public void onAdClicked(BaseAdapter adapter) {
        if (getCallback() != null) {
            getCallback().onAdClicked(new O7AdInfo(getAdType(), adapter));
        }
    }

    @Override
    public void onAdClosed(BaseAdapter adapter, boolean rewarded) {
        if (getCallback() != null) {
            getCallback().onAdClosed(new O7AdInfo(getAdType(), adapter), rewarded);
        }
    }

    @Override
    public void softPause(O7AdInfo adInfo) {
        if (mSoftCallback != null) {
            mSoftCallback.softPause(adInfo);
        }
    }

    @Override
    public void softResume(O7AdInfo adInfo) {
        if (mSoftCallback != null) {
            mSoftCallback.softResume(adInfo);
        }
    }
}
