/*
 * Runs interstitials through the shared waterfall: fetch, show, load state and callbacks all come
 * from WaterfallAdManager. This class only fixes the ad type and where the provider list comes
 * from.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7FullpageAd;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

import java.util.List;

/**
 * Interstitials: the grid's full-page providers in waterfall order.
 */
public class NonRewardedAdManager extends WaterfallAdManager<InterstitialConfig> implements O7FullpageAd {

    public NonRewardedAdManager(Activity activity, ConfigurationParser configurationParser, AdSelector adSelector,
            AdProvidersRegistry adProvidersRegistry, Handler uiHandler, Handler handler,
            DeviceSizeProvider deviceSizeProvider, BaseEventHandler eventHandler,
            AdSummaryEventHandler adSummaryEventHandler) {
        // INTERSTITIAL is the type carried by every O7AdInfo and every load or show failure this
        // manager reports.
        super(activity, configurationParser, adSelector, adProvidersRegistry, uiHandler, handler,
                O7AdType.INTERSTITIAL, deviceSizeProvider, eventHandler, adSummaryEventHandler);
    }

    @Override
    protected List<String> getProviderList(InterstitialConfig config) {
        // Without a grid config the base class returns an empty list instead of calling this.
        return config.fullPageAdProviders;
    }

    @Override
    public Class<InterstitialConfig> getManagerConfigClass() {
        // Must match the InterstitialConfig type argument.
        return InterstitialConfig.class;
    }
}
