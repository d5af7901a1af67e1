/*
 * Setup builds one ad manager on the UI thread from the grid placement, with this object as its
 * event listener, and onPause and onResume detach and reattach it. loadClip requests a load and
 * waits up to timeout for adLoaded or adFailedToLoad to signal. videoCompleted reports the reward
 * and starts loading the next clip. setup has to run, and its posted runnable has to execute,
 * before loading or showing, since both use the manager it creates.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexInterstitialAdManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Rewarded clip provider backed by an WelreNex interstitial manager. Load and show requests run on
 * the UI thread while the caller blocks on cond until an SDK callback or the posted runnable
 * signals it.
 */
public class WelrenexClips extends ClipProvider<WelrenexClips.GridParams> implements
		AdEventsListener {

	private static final String TAG = "WelrenexClips";

	private Lock lock = new ReentrantLock();
	private Condition cond = lock.newCondition();
	/**
	 * True from a load request until adLoaded or adFailedToLoad; while it is set, another loadClip
	 * returns false.
	 */
	private boolean loading;
	/**
	 * Counts setup calls; only the first one creates the ad manager.
	 */
	private int nSetup;

	/**
	 * Created on the UI thread during the first setup and null until then, which is why onPause
	 * and onResume check it.
	 */
	private WelreNexInterstitialAdManager mRewardedVideoAd;

	private String placementId;

	// ClipProvider overrides
	@Override
	public String getProviderID() {
		return "WelrenexClips";
	}

	@Override
	public String getO7CallProviderID() {
		return "welrenex-clips";
	}

	@Override
	public String getIAPUID() {
		return getProviderID();
	}

	@Override
	protected int getPoints() {
		return 0;
	}

	@Override
	protected boolean spendPoints(Activity a, int points) {
		return true;
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	@Override
	public synchronized boolean showClip() {
		if (!hasClip) {

			return false;// We don't have a clip to show
		}

		// Cleared before showing, so the next show needs a new load.
		hasClip = false; // Not cached any more, have to re-cache
							// after showing the clip

		lock.lock();
		try {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {

					getAdManager().checkIfInterstitialWillBeShown(
							getProviderID());

					// The manager is not checked for readiness here; showClip returns true once
					// the show has been posted.
					mRewardedVideoAd.showInterstitial();

					lock.lock();
					try {
						cond.signal();
					} finally {
						lock.unlock();
					}

				}

			});

			// Waits with no timeout until the runnable signals after the show call.
			cond.await();

		} catch (InterruptedException e) {
			// the show request has already been posted, report it as shown

		} finally {

			lock.unlock();
		}
		return true;

	}

	@Override
	public void setup() {
		// Defaults to rewardedVideoID through the GridParams field initializer, so it is null only
		// when the grid params set it to null.
		placementId = getGridParams().placement;

		if (placementId == null) {
			throw new MissingAdProviderIdException(this);
		}

		if (isInTestMode()) {
			placementId = AdParams.WelreNex.testRewardedVideoID;
		}

		// Later calls still update placementId, but the manager keeps the ID it was built with.
		if (nSetup++ > 0) {
			// only the first call creates the ad manager
			return;
		}

		super.setup();

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mRewardedVideoAd = new WelreNexInterstitialAdManager(getActivity(), placementId, WelrenexClips.this);
				mRewardedVideoAd.onAttached(getActivity());
			}

		});

	}

	@Override
	public void onPause() {
		if (mRewardedVideoAd != null) {
			mRewardedVideoAd.onDetached();
		}
	}

	@Override
	public void onResume() {
		if (mRewardedVideoAd != null) {
			mRewardedVideoAd.onAttached(getActivity());
		}
	}

	// ---------------------

	@Override
	public boolean loadClip() {
		boolean retVal;

		if (hasClip) {
			return true;
		}

		Logger.debug(TAG, "loadClip");

		lock.lock();
		try {

			if (loading) {
				Logger.debug(TAG, "loadClip: Still loading " + getProviderID()
						+ " , returning");
				return false;
			}
			loading = true;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					mRewardedVideoAd.loadInterstitial();
				}

			});

			// False on timeout; otherwise hasClip decides, which only adLoaded sets.
			retVal = cond.await(timeout, TimeUnit.MILLISECONDS);
			if (retVal) {
				retVal = hasClip;
			}

		} catch (InterruptedException e) {
			retVal = false;

		} finally {
			lock.unlock();
		}
		return retVal;
	}


	@Override
	public void adLoaded() {
		Logger.debug(TAG, "adLoaded()");
		lock.lock();
		try {
			loading = false;
			hasClip = true;
			cond.signal();
		} finally {
			lock.unlock();
		}

	}

	@Override
	public void adImpression() {
		Logger.debug(TAG, "adImpression()");
	}

	@Override
	public void adFailedToLoad() {
		Logger.debug(TAG, "onFailedToLoad()");
		lock.lock();
		try {
			loading = false;
			cond.signal();

		} finally {
			lock.unlock();
		}

	}

	@Override
	public void videoStarted() {
		Logger.debug(TAG, "videoStarted()");

	}

	@Override
	public void videoCompleted(boolean b) {

		// For example, b false rewards getAmount(), and b true reports 0.
		boolean reward = !b; // reward only when the flag is not set

		Logger.debug(TAG, "videoCompleted, reward: " + reward);

		videoCompleted(reward ? getAmount() : 0, false);

		preloadVideo(); // Start loading the next clip

	}

	@Override
	public void adDismissed() {

		Logger.debug(TAG, "adDismissed");
	}

	// ---------------------

	public static class GridParams extends BaseAdManager.GridParams implements
			NonObfuscatable {

		@Override
		protected String getParams() {
			return "placement=" + placement;
		}

		/**
		 * Default placement, used unless the grid params replace it.
		 */
		public String placement = AdParams.WelreNex.rewardedVideoID;
	}

}
