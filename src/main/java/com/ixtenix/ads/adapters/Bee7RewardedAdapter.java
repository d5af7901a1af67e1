/*
 * Connects a static video ad unit API to the BaseAdapter lifecycle. setup initializes the unit
 * with the grid-configured placement and registers this adapter for its callbacks, so it must run
 * before fetch or show. The load, show and close callbacks are forwarded to BaseAdapter's
 * handlers. A reward flag set during playback decides whether the close is reported as rewarded.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.cybeto.sdk.adunit.VideoAdUnit;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class Bee7RewardedAdapter extends FullpageAdapter<Bee7RewardedAdapter.GridParams> implements VideoAdUnit.VideoAdUnitCallbacks {

	private static final String TAG = Bee7RewardedAdapter.class.getSimpleName();

	private boolean isPremium;

	private boolean gotReward;

	public Bee7RewardedAdapter(Context context, String gridName, O7AdType adType, boolean isPremium) {
		super(context, gridName, adType);

		this.isPremium = isPremium;
	}

	@Override
	public void setup(Activity activity) {
		super.setup(activity);

		getLogger().debug("setup()");

		// Comes from the dynamic grid params; when none were set, getGridParams returns a fresh
		// default whose placement is null.
		String placementId  = getGridParams().placement;

		VideoAdUnit.init(activity, placementId);
		VideoAdUnit.setVideoAdUnitCallbacks(this);
	}

	@Override
	public void fetch(Activity activity) {

		getLogger().debug("fetch()");

		VideoAdUnit.loadUnit(getBee7VideoUnitType(isTestMode()));

	}

	@Override
	public void show(Activity activity) {

		getLogger().debug("show()");

		// Clearing the flag before each show keeps a reward from an earlier showing from marking
		// this one as rewarded.
		gotReward = false;

		// The result of showUnit alone decides the show outcome, reported at once instead of
		// waiting for a callback.
		if (VideoAdUnit.showUnit(getBee7VideoUnitType(isTestMode()))) {
			super.onAdShowSuccess();
		}
		else {
			super.onAdShowFail();
		}

	}

	@Override
	public void loadSucceeded(String unit) {
		getLogger().debug("loadSucceeded()");

		super.onAdLoadSuccess();
	}

	@Override
	public void loadFailed(String unit) {
		getLogger().debug("loadFailed()");

		// Every load failure is reported as NO_FILL, whatever the unit.
		super.onAdLoadFailed(O7LoadStatus.NO_FILL);
	}

	@Override
	public void issueReward(String unit, int quantity) {
		getLogger().debug("issueReward()");

		gotReward = true;
	}

	@Override
	public void unitClosed(String unit) {
		getLogger().debug("unitClosed()");

		if (gotReward) {
			// Resetting here means a later close without a new reward reports false.
			gotReward = false;
			super.onAdClosed(true);
		} else {
			super.onAdClosed(false);
		}
	}

	public String getBee7VideoUnitType(boolean isTest) {
		// Test mode wins over premium: test gives "VIDEO_AD_TEST" even when premium; otherwise
		// premium gives "VIDEO_AD_PREMIUM", else "VIDEO_AD".
		return isTest ? "VIDEO_AD_TEST" : (isPremium ? "VIDEO_AD_PREMIUM" : "VIDEO_AD");
	}

	@Override
	public String getPlacementId() {
		return getGridParams().placement;
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

		public GridParams() {
		}

		public GridParams(String placementId) {
			placement = placementId;
		}

		public String placement;

		@Override
		protected String getParams() {
			return "placement=" + placement;
		}
	}

}
