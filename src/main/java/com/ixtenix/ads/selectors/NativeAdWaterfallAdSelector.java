/*
 * Specializes the generic waterfall selector for native ads: the constructor passes
 * O7AdType.NATIVE_AD and its collaborators unchanged to WaterfallAdSelector.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.NativeAdsConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

public class NativeAdWaterfallAdSelector extends WaterfallAdSelector<NativeAdsConfig> {

	public NativeAdWaterfallAdSelector(Handler dispatchScheduler, Context applicationContext, AgeGateInfo ageGateInfo, BaseEventHandler eventHandler) {
		super(O7AdType.NATIVE_AD, dispatchScheduler, applicationContext, ageGateInfo, eventHandler);
	}

	@Override
	protected long getTimeout(NativeAdsConfig config) {
		// The native ad timeout is read from the config field gameWallLoadTimeoutSeconds and
		// returned unchanged.
		return config.ad.gameWallLoadTimeoutSeconds;
	}
}
