package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.NativeAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.NativeAdsConfig;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

import java.util.List;
import java.util.Map;

/**
 * Native ads: the grid's native providers in waterfall order. A fetched ad is shown in the
 * caller's views and stays theirs until closed.
 */
public class NativeAdManager extends WaterfallAdManager<NativeAdsConfig> {

    /**
     * Held from show until closeNativeAd releases it.
     */
    private NativeAdapter mShownAdapter;

    public NativeAdManager(Activity activity, ConfigurationParser configurationParser, AdSelector adSelector,
            AdProvidersRegistry adProvidersRegistry, Handler uiHandler, Handler handler,
            DeviceSizeProvider deviceSizeProvider, BaseEventHandler eventHandler,
            AdSummaryEventHandler adSummaryEventHandler) {
        super(activity, configurationParser, adSelector, adProvidersRegistry, uiHandler, handler,
                O7AdType.NATIVE_AD, deviceSizeProvider, eventHandler, adSummaryEventHandler);
    }

    @Override
    protected List<String> getProviderList(NativeAdsConfig config) {
        return config.nativeAdProviders;
    }

    @Override
    public Class<NativeAdsConfig> getManagerConfigClass() {
        return NativeAdsConfig.class;
    }

    /**
     * Fills the caller's views (keyed as {@link NativeAdapter} says) with the fetched ad, which
     * this uses up; the app's callback hears shown or show failed.
     */
    public boolean showNativeAd(Activity activity, Map<String, View> adViews) {
        // Taken, not read: a second show needs a new fetch.
        BaseAdapter adapter = takeLoadedAdapter();
        if (adapter == null) {
            // No fetched ad: the app hears show failed and the caller gets false.
            onAdShownFail(getAdType());
            return false;
        }
        mShownAdapter = (NativeAdapter) adapter;
        // Registers this manager for the adapter's open/close reports before the views are filled.
        adapter.show(activity, this);
        // Whether the adapter filled the views; the ad is used up either way.
        return mShownAdapter.showNativeAd(activity, adViews);
    }

    /** Releases the shown ad. */
    public void closeNativeAd() {
        if (mShownAdapter != null) {
            mShownAdapter.closeNativeAd();
            // Cleared so a second close does nothing.
            mShownAdapter = null;
        }
    }
}
