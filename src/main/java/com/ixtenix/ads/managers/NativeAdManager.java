package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.NativeAdsConfig;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

import java.util.List;

/**
 * Native ads: the grid's native providers in waterfall order.
 */
public class NativeAdManager extends WaterfallAdManager<NativeAdsConfig> {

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
}
