/*
 * Specializes the generic waterfall selector for inline banners: the constructor passes
 * O7AdType.GAME_AD_INLINE_BANNER and its collaborators unchanged to WaterfallAdSelector.
 */
package com.ixtenix.ads.selectors;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.InlineBannerConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;

public class InlineBannerWaterfallAdSelector extends WaterfallAdSelector<InlineBannerConfig> {

	public InlineBannerWaterfallAdSelector(Handler dispatchScheduler, Context applicationContext, AgeGateInfo ageGateInfo, BaseEventHandler eventHandler) {
		super(O7AdType.GAME_AD_INLINE_BANNER, dispatchScheduler, applicationContext, ageGateInfo, eventHandler);
	}

	@Override
	protected long getTimeout(InlineBannerConfig config) {
		// The timeout comes straight from the inline banner config's ad section, with no
		// conversion or default applied.
		return config.ad.bannerLoadTimeSecond;
	}
}
