/*
 * Rewarded-video clip provider on an InMobi interstitial, in an under-13 or 13-plus flavor fixed
 * at construction. setup resolves the placement and creates the interstitial on the UI thread.
 * loadClip posts a load and waits on a lock condition signalled by the load callbacks, with a
 * loading flag blocking overlapping loads; showClip posts the ready check and show, then waits for
 * that runnable to signal. The reward amount captured on the reward action is reported when the ad
 * is dismissed, after which the next video is preloaded.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.InmobiManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InmobiClips extends ClipProvider<InmobiClips.GridParams> implements InMobiInterstitial.InterstitialAdListener2 {

    private final static String TAG = "InmobiClips";

    private final Lock lock = new ReentrantLock();
    private final Condition cond = lock.newCondition();
    private final InmobiType mType;
    /**
     * Resolved in setup from grid params or the AdParams default for the flavor.
     */
    private Long placementId;
    private InMobiInterstitial mRewardedVideoAd;
    /**
     * Number of setup calls; only the first initializes the SDK and creates the interstitial.
     */
    private int nSetup;
    /**
     * Set when the reward action completes, reported and reset to 0 on dismiss; a dismiss without
     * reward reports 0.
     */
    private int mRewardAmount;
    /**
     * Guarded by lock; true from a posted load until a load callback arrives.
     */
    private boolean loading;

    public InmobiClips(boolean forUserOver13) {
        mType = forUserOver13 ? InmobiType.OVER_13 : InmobiType.UNDER_13;
    }

    @Override
    public String getProviderID() {
        return mType.providerId;
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    @Override
    public String getO7CallProviderID() {
        return mType.o7CallProviderId;
    }

    @Override
    public void setup() {
        Logger.debug(TAG, "setup");

        if (mType.is13plus) {
            // A placement in grid params wins over the flavor's default placement.
            placementId = getGridParams().placement == null ? AdParams.InMobi.rewardedPlacement13Plus : getGridParams().placement;
        } else {
            placementId = getGridParams().placement == null ? AdParams.InMobi.rewardedPlacement : getGridParams().placement;
        }

        if (placementId == null) {
            throw new MissingAdProviderIdException(this);
        }

        // The age check runs before the nSetup guard, so a 13-plus provider throws on every call
        // while the age gate is not passed.
        if (mType.is13plus && !canUseOver13AdPositions()) {
            Logger.error(TAG, "setup: cannot use over 13 ad positions: " + getProviderID());
            throw new AgeGateNotPassedException(this);
        }

        if (nSetup++ > 0) {
            return; // already setup
        }

        super.setup();

        // The interstitial is created asynchronously on the UI thread; loadClip and showClip rely
        // on it existing by the time their runnables run.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                InmobiManager.initInMobi(isInDebugMode(), getActivity());

                mRewardedVideoAd = new InMobiInterstitial(getActivity(), placementId, InmobiClips.this);
            }
        });
    }

    @Override
    public boolean loadClip() {
        if (!canUse(mType.is13plus)) {
            return false;
        }

        if (hasClip) {
            return true;
        }

        Logger.debug(TAG, "loadClip");

        InmobiManager.setInMobiAgeAndGenderMaybe(mType.is13plus, getAdManager());

        lock.lock();

        try {
            // While an earlier load is still outstanding, returns false at once without waiting;
            // after a timeout the flag stays set until a callback arrives.
            if (loading) {
                Logger.debug(TAG, "loadClip: Still loading " + getProviderID() + ", returning");
                return false;
            }

            loading = true;

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Logger.debug(TAG, "loadClip for real");
                    mRewardedVideoAd.load();
                }

            });

            //if it timeouts false is returned. maybe load was successful
            if (cond.await(timeout, TimeUnit.MILLISECONDS)) {
                // Signalled: true after onAdLoadSucceeded, false after onAdLoadFailed.
                return hasClip;
            }

        } catch (InterruptedException ex) {
            // nothing to do
        } finally {
            lock.unlock();
        }

        return false;
    }

    @Override
    public synchronized boolean showClip() {
        Logger.debug(TAG, "showClip() haveClip: " + hasClip);

        if (!hasClip) {
            return false;
        }

        // hasClip is cleared before the age check, so a show refused by the age gate still uses up
        // the loaded clip.
        hasClip = false;

        if (!canUse(mType.is13plus)) {
            return false;
        }

        class Shown {

            boolean shown;

        }

        final Shown result = new Shown();

        lock.lock();

        try {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // shown records isReady; the ad manager is told an interstitial is coming
                    // before show is called.
                    if ((result.shown = mRewardedVideoAd.isReady())) {

                        getAdManager().checkIfInterstitialWillBeShown(getProviderID());

                        mRewardedVideoAd.show();
                    }

                    // Signals whether or not the ad was ready, so the waiting caller is always
                    // released.
                    lock.lock();
                    try {
                        cond.signal();
                    } finally {
                        lock.unlock();
                    }
                }
            });

            cond.await();
        } catch (InterruptedException ex) {
            // nothing to do
        } finally {
            lock.unlock();
        }

        return result.shown;
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdLoadSucceeded");

        lock.lock();

        try {
            // Clears loading and marks a clip as available before waking loadClip.
            loading = false;
            hasClip = true;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdReceived");
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
        Logger.debug(TAG, "onAdLoadFailed");

        lock.lock();

        try {
            // Clears loading without setting hasClip, so the waiting loadClip returns false.
            loading = false;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdRewardActionCompleted");
        // Uses the base class amount; the map from the SDK is ignored.
        mRewardAmount = getAmount();
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDisplayed");
    }

    @Override
    public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDisplayFailed");
    }

    @Override
    public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdInteraction");
    }

    @Override
    public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdWillDisplay");
    }

    @Override
    public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDismissed");
        // Reports the captured amount (0 if no reward action came), resets it, then preloads the
        // next video.
        super.videoCompleted(mRewardAmount, false);
        mRewardAmount = 0;
        preloadVideo();
    }

    @Override
    public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onUserLeftApplication");
    }

    @Override
    protected int getPoints() {
        return 0;
    }

    @Override
    protected boolean spendPoints(Activity activity, int points) {
        return true;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

        /**
         * Null by default, which makes setup fall back to the AdParams placement.
         */
        public Long placement;

        @Override
        protected String getParams() {
            // Gives "placement=null" when no placement is set.
            return "placement=" + placement;
        }

    }

    private enum InmobiType {

        UNDER_13("InmobiClips", "inmobi-clips", false),
        OVER_13("InmobiClips-13plus", "inmobi-clips-13plus", true);

        private final String providerId;
        private final String o7CallProviderId;
        private final boolean is13plus;

        InmobiType(String providerId, String o7CallProviderId, boolean is13plus) {
            this.providerId = providerId;
            this.o7CallProviderId = o7CallProviderId;
            this.is13plus = is13plus;
        }
    }
}
