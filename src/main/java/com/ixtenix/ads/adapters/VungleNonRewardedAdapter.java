/*
 * Loads and plays a Vungle interstitial placement through the FullpageAdapter lifecycle. fetch
 * initialises the SDK through VungleManager on this instance's first call, updates consent, and
 * then requests a load; the load callback reports success, or NO_FILL for any error. show plays
 * the ad only when canPlayAd confirms it, and the play callback reports either a non-rewarded
 * close or a show failure. In test mode, fixed IDs replace the configured ones.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

public class VungleNonRewardedAdapter extends FullpageAdapter<VungleNonRewardedAdapter.GridParams>
{
	/**
	 * Every load error is reported as NO_FILL whatever its cause, and the message is logged only
	 * when isThrowableMessage confirms it exists.
	 */
	private LoadAdCallback loadAdCallback = new LoadAdCallback() {
		@Override
		public void onAdLoad(String placementId) {
			getLogger().debug("[INTERSTITIAL] onAdLoad()");
			onAdLoadSuccess();
		}
		
		@Override
		public void onError(String placementId, Throwable cause) {
			String error = VungleManager.getInstance().isThrowableMessage(cause) ? " " + cause.getMessage() : "[INTERSTITIAL] onAdLoadError()";
			getLogger().debug(error);
			onAdLoadFailed(O7LoadStatus.NO_FILL);
		}
	};
	private PlayAdCallback playAdCallback = new PlayAdCallback() {
		@Override
		public void onAdStart(String placementId) {
		}
		
		// wasSuccessFulView is ignored, because an interstitial close is always reported as not
		// rewarded.
		@Override
		public void onAdEnd(String placementId, boolean wasSuccessFulView, boolean wasCallToActionClicked) {
			getLogger().debug("[INTERSTITIAL] onAdEnd(), wasSuccessfulView");
			onAdClosed(false);
		}
		
		@Override
		public void onError(String placementId, Throwable cause) {
			String reason = VungleManager.getInstance().isThrowableMessage(cause) ? cause.getMessage() : "no-reason";
			getLogger().debug("[INTERSTITIAL] onError(), reason = " + reason); 
			onAdShowFail();
		}
	};
	
	/**
	 * Kept per instance rather than static, so each adapter instance calls VungleManager.init on
	 * its own first fetch.
	 */
	private boolean initialized = false;
	
	public VungleNonRewardedAdapter(Context context, String name, O7AdType adType)
	{
		super(context, name, adType);
	}
	
	@Override
	public void fetch(Activity activity) {
		if (!initialized) {
			VungleManager.getInstance().init(activity, getAppId(), getPlacementId());
			initialized = true;
		}
		// Consent is set before every load, so a change in consent takes effect at the next fetch.
		VungleManager.getInstance().setGDPR(this);
		Vungle.loadAd(getPlacementId(), loadAdCallback);
	}
	
	@Override
	public void show(Activity activity) {
		getLogger().debug("[" + getAdType().toString() + "]show()");
		if (Vungle.canPlayAd(getPlacementId())) {
			// The ad config argument is null.
			Vungle.playAd(getPlacementId(), null, playAdCallback); 
		} else {
			onAdShowFail();
		}
	}
	
	@Override
	public String getPlacementId() {
		// Test mode returns fixed IDs here and in getAppId, whatever the GridParams hold.
		if (isTestMode()) {
			return "INTERST05112";
		}
		return getGridParams().placement;
	}
	
	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}
	
	public String getAppId() {
		if (isTestMode()) {
			return "com.ixtenix.testapp";
		}
		return getGridParams().appId;
	}

	/**
	 * Placement and app ID, taken from public fields; both stay null until they are set.
	 */
	public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable
	{
		public String placement;
		public String appId;

		public GridParams() {}
		
		public GridParams(String appId, String placement) {
			this.appId = appId;
			this.placement = placement;
		}

		@Override
		protected String getParams() {
			return "placement=" + placement +
				", appId=" + appId;
		}
	}
}
