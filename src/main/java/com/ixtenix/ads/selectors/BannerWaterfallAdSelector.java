/*
 * Specializes the generic waterfall selector for banner ads: the constructor passes
 * O7AdType.BANNER and its collaborators unchanged to WaterfallAdSelector, and getTimeout supplies
 * the load timeout.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

public class BannerWaterfallAdSelector extends WaterfallAdSelector<BannerConfig> {


    public BannerWaterfallAdSelector(Handler dispatchScheduler, Context applicationContext,
                                     AgeGateInfo ageGateInfo, BaseEventHandler eventHandler) {
        super(O7AdType.BANNER, dispatchScheduler, applicationContext, ageGateInfo, eventHandler);
    }

    @Override
    protected long getTimeout(BannerConfig config) {
        // The config value is returned as is, with no unit conversion, unlike the floater
        // selector, which divides its constant by 1000.
        long timeout = config.ad.bannerLoadTimeoutSeconds;
        return timeout;
    }
}
