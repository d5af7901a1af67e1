package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.FloaterConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

/**
 * Waterfall selector for floater ads, registered under O7AdType.FLOATER.
 */
public class FloaterWaterfallAdSelector extends WaterfallAdSelector<FloaterConfig> {

	public FloaterWaterfallAdSelector(Handler dispatchScheduler, Context applicationContext, AgeGateInfo ageGateInfo, BaseEventHandler eventHandler) {
		super(O7AdType.FLOATER, dispatchScheduler, applicationContext, ageGateInfo, eventHandler);
	}

	@Override
	protected long getTimeout(FloaterConfig config) {
		// Floaters take no timeout from config; a floater load waits AD_REFRESH_TIMEOUT, as in
		// FloaterAdManager, here in seconds.
		return FloaterConfig.AD_REFRESH_TIMEOUT / 1000;
	}
}
