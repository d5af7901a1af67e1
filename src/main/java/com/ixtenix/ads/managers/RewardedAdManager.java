/*
 * Runs rewarded videos through the shared waterfall; everything but the ad type and the provider
 * list comes from WaterfallAdManager. The reward flag the app hears on close is the one the
 * adapter passes to onAdClosed, unchanged.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ClipConfig;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7FullpageAd;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

import java.util.List;

/**
 * Rewarded videos: the grid's rewarded providers in waterfall order; a close after the video reports the reward.
 */
public class RewardedAdManager extends WaterfallAdManager<ClipConfig> implements O7FullpageAd {

    public RewardedAdManager(Activity activity, ConfigurationParser configurationParser, AdSelector adSelector,
            AdProvidersRegistry adProvidersRegistry, Handler uiHandler, Handler handler,
            DeviceSizeProvider deviceSizeProvider, BaseEventHandler eventHandler,
            AdSummaryEventHandler adSummaryEventHandler) {
        // REWARDED is the type carried by every O7AdInfo and failure report of this manager.
        super(activity, configurationParser, adSelector, adProvidersRegistry, uiHandler, handler,
                O7AdType.REWARDED, deviceSizeProvider, eventHandler, adSummaryEventHandler);
    }

    @Override
    protected List<String> getProviderList(ClipConfig config) {
        // The grid's rewarded list; with no grid config the base class returns an empty list and
        // does not call this.
        return config.adRewardsProviders;
    }

    @Override
    public Class<ClipConfig> getManagerConfigClass() {
        // Must match the ClipConfig type argument.
        return ClipConfig.class;
    }
}
