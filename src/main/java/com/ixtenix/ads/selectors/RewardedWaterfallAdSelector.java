/*
 * Specializes the generic waterfall selector for rewarded ads: the constructor passes
 * O7AdType.REWARDED and its collaborators unchanged to WaterfallAdSelector, and getTimeout
 * supplies the rewarded clip load timeout from ClipConfig.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.ClipConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

public class RewardedWaterfallAdSelector extends WaterfallAdSelector<ClipConfig> {
    private static final String TAG = RewardedWaterfallAdSelector.class.getSimpleName();

    public RewardedWaterfallAdSelector(Handler dispatchScheduler, Context applicationContext, AgeGateInfo ageGateInfo, BaseEventHandler eventHandler) {
        super(O7AdType.REWARDED, dispatchScheduler, applicationContext, ageGateInfo, eventHandler);
    }

    @Override
    protected long getTimeout(ClipConfig config) {
        // The value is taken unchanged from the clip config's ad section.
        return config.ad.rewardedClipLoadTimeoutSeconds;
    }

}
