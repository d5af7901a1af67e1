/*
 * Adapts a Smaato rewarded video to the FullpageAdapter lifecycle and tracks whether the video
 * finished, so the close can be reported as rewarded. setup creates the RewardedVideo that fetch
 * and show use. fetch sets the ids, listener and user settings and loads asynchronously;
 * onReadyToShow and onFailedToLoadAd become a load success or a no-fill failure. show clears
 * gotReward and plays the video. onWillShow reports show success, onRewardedVideoCompleted sets
 * gotReward, and onWillClose reports the close with that flag.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.smaato.soma.video.RewardedVideo;
import com.smaato.soma.video.RewardedVideoListener;

public class SmaatoRewardedAdapter extends FullpageAdapter<SmaatoRewardedAdapter.GridParams> implements RewardedVideoListener {
	
	private static final String TAG = SmaatoRewardedAdapter.class.getSimpleName();
	private RewardedVideo mRewardedVideo;
	/**
	 * Set by the completion callback and read at close. It is reset at every show and after a
	 * rewarded close, so an earlier completion cannot reward a later view.
	 */
	private boolean gotReward;
	
	public SmaatoRewardedAdapter(Context context, String tag, O7AdType adType) {
		super(context, tag, adType);
	}
	
	@Override
	public void setup(Activity activity) {
		super.setup(activity);
		mRewardedVideo = new RewardedVideo(activity);
	}
	
	@Override
	public void fetch(Activity activity) {
		getLogger().debug("fetch()");
		mRewardedVideo.getAdSettings().setPublisherId(getPublisherId(isTestMode()));
		mRewardedVideo.getAdSettings().setAdspaceId(getAdspaceId(isTestMode()));
		
		mRewardedVideo.setRewardedVideoListener(this);
		SmaatoManager.setIBA(this, mRewardedVideo.getUserSettings());

		mRewardedVideo.asyncLoadNewBanner();
	}
	
	@Override
	public void show(Activity activity) {
		getLogger().debug("show()");
		gotReward = false;
		// show() is called without a readiness check; show success is reported later, from
		// onWillShow.
		mRewardedVideo.show();
	}
	
	@Override
	public void onRewardedVideoStarted() {
		getLogger().debug("onRewardedVideoStarted()");
	}
	
	@Override
	public void onFirstQuartileCompleted() {
		getLogger().debug("onFirstQuartileCompleted()");
	}
	
	@Override
	public void onSecondQuartileCompleted() {
		getLogger().debug("onSecondQuartileCompleted()");
	}
	
	@Override
	public void onThirdQuartileCompleted() {
		getLogger().debug("onThirdQuartileCompleted()");
	}
	
	@Override
	public void onRewardedVideoCompleted() {
		getLogger().debug("onRewardedVideoCompleted()");
		// Only this callback earns the reward; the started and quartile callbacks only log.
		gotReward = true;
	}
	
	@Override
	public void onReadyToShow() {
		getLogger().debug("onReadyToShow()");
		super.onAdLoadSuccess();
	}
	
	@Override
	public void onWillShow() {
		getLogger().debug("onWillShow()");
		super.onAdShowSuccess();
	}
	
	@Override
	public void onWillOpenLandingPage() {
		getLogger().debug("onWillOpenLandingPage()");
	}
	
	@Override
	public void onWillClose() {
		getLogger().debug("onWillClose()");
		// Example: started, three quartiles, completed, then close gives onAdClosed(true); closing
		// after the third quartile without completion gives onAdClosed(false).
		if (gotReward) {
			gotReward = false;
			super.onAdClosed(true);
		} else {
			super.onAdClosed(false);
		}
	}
	
	@Override
	public void onFailedToLoadAd() {
		getLogger().debug("onFailedToLoadAd()");
		super.onAdLoadFailed(O7LoadStatus.NO_FILL);
	}
	
	private Integer getPublisherId(boolean isTestMode) {
		return isTestMode ? 0 : getGridParams().publisherId;
	}

	private Integer getAdspaceId(boolean isTestMode) {
		// Test mode uses publisher 0 with the fixed ad space 3090 instead of the grid values;
		// outside test mode, null grid values throw on unboxing.
		return isTestMode ? 3090 : getGridParams().placement;
	}
	
	@Override
	public String getPlacementId() {
		// This uses the grid placement even in test mode, when fetch sends 3090 instead.
		return Integer.toString(getGridParams().placement);
	}
	
	/**
	 * Holds this network's grid values; the base class creates it through newGridParams and the
	 * no-arg constructor.
	 */
	public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
		public Integer placement;
		public Integer publisherId;
		
		public GridParams() {
		}
		
		public GridParams(Integer publisherId, Integer placement) {
			this.placement = placement;
			this.publisherId = publisherId;
		}
		
		@Override
		protected String getParams() {
			return "placement=" + placement +", publisherId=" + publisherId;
		}
	}
	
	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}
}
