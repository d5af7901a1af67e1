/*
 * Specializes the generic waterfall selector for interstitials: the constructor passes
 * O7AdType.INTERSTITIAL and its collaborators unchanged to WaterfallAdSelector, and getTimeout
 * supplies the interstitial load timeout.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

public class NonRewardedWaterfallAdSelector extends WaterfallAdSelector<InterstitialConfig> {


    public NonRewardedWaterfallAdSelector(Handler dispatchScheduler, Context applicationContext, AgeGateInfo ageGateInfo, BaseEventHandler eventHandler) {
        super(O7AdType.INTERSTITIAL, dispatchScheduler, applicationContext, ageGateInfo, eventHandler);
    }

    @Override
    protected long getTimeout(InterstitialConfig config) {
        // The value is taken unchanged from the interstitial config's ad section.
        return config.ad.interstitialLoadTimeoutSeconds;
    }
}
