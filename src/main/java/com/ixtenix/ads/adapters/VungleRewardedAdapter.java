/*
 * Loads and plays a Vungle rewarded placement through the FullpageAdapter lifecycle. fetch
 * initialises the SDK through VungleManager on this instance's first call, updates consent before
 * every load, and then requests the ad; the load callback reports success, or NO_FILL for any
 * error. show plays the ad only when canPlayAd confirms it. The play callback passes the SDK's
 * successful-view flag as the reward result of the close, or reports a show failure. In test mode,
 * fixed IDs replace the configured ones.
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

public class VungleRewardedAdapter extends FullpageAdapter<VungleRewardedAdapter.GridParams>
{
	/**
	 * Every load error is reported as NO_FILL; the cause's message is logged only when it is
	 * non-null.
	 */
	private LoadAdCallback loadAdCallback = new LoadAdCallback() {
		
		@Override
		public void onAdLoad(String placementId) {
			getLogger().debug("[REWARDED] onAdLoad()");
			onAdLoadSuccess();
		}
		
		@Override
		public void onError(String placementId, Throwable cause) { 
			String error = VungleManager.getInstance().isThrowableMessage(cause) ? " " + cause.getMessage() : "[REWARDED] onAdLoadError()";
			getLogger().debug(error);
			onAdLoadFailed(O7LoadStatus.NO_FILL);
		}
	};
	private PlayAdCallback playAdCallback = new PlayAdCallback() {
		@Override
		public void onAdStart(String id) {
		}
			
	    // A completed view closes as rewarded and an incomplete one as not rewarded, for example
	    // true becomes onAdClosed(true).
	    @Override
	    public void onAdEnd(String placementId, final boolean wasSuccessfulView, boolean isCallToActionClicked) {
			getLogger().debug("[REWARDED] onAdEnd(), wasSuccessfulView = " + wasSuccessfulView);
			onAdClosed(wasSuccessfulView);
	    }
		
		@Override
		public void onError(String placementId, Throwable cause) {
			String reason = VungleManager.getInstance().isThrowableMessage(cause) ? cause.getMessage() : "no-reason";
			getLogger().debug("[REWARDED] onError(), reason = " + reason); 
			onAdShowFail();
		}
	};
	
	/**
	 * Kept per instance, so each adapter instance triggers VungleManager.init once, on its first
	 * fetch.
	 */
	private boolean initialized = false;
	
	public VungleRewardedAdapter(Context context, String name, O7AdType adType)
	{
		super(context, name, adType);
	}
	
	@Override
	public void fetch(Activity activity) {
		if (!initialized) {
			VungleManager.getInstance().init(activity, getAppId(), getPlacementId());
			initialized = true;
		}
		// Consent is refreshed before every load, so a change in consent applies from the next
		// fetch.
		VungleManager.getInstance().setGDPR(this);
		Vungle.loadAd(getPlacementId(), loadAdCallback);
	}
	
	@Override
	public void show(Activity activity) {
		getLogger().debug("[" + getAdType().toString() + "]show()");
		if (Vungle.canPlayAd(getPlacementId())) {
			// The ad config argument is null; the result arrives through playAdCallback.
			Vungle.playAd(getPlacementId(), null, playAdCallback); 
		} else {
			onAdShowFail();
		}
	}
	
	@Override
	public String getPlacementId() {
		// Test mode returns fixed IDs here and in getAppId, overriding GridParams.
		if (isTestMode()) {
			return "REWARDE35675";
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
