/*
 * Rewarded-video clip provider backed by VideoAdUnit, in a premium or non-premium flavor fixed at
 * construction. loadClip and showClip run on a caller thread, post the SDK call to the UI thread,
 * then block on one shared lock condition until a load callback or the posted show runnable
 * signals. hasClip carries the loaded state from loadClip to showClip, setup must run before
 * loading, and the reward and close callbacks report completion to the base class.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.cybeto.sdk.adunit.VideoAdUnit;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Bee7Clips extends ClipProvider<Bee7Clips.GridParams> implements VideoAdUnit.VideoAdUnitCallbacks {

    private final static String TAG = "Bee7Clips";
    private final Bee7Type mType;
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();
    /**
     * Number of setup calls; only the first initializes the SDK.
     */
    private int nSetup;
    /**
     * Reward callbacks received since the last close; lets unitClosed tell a rewarded view from an
     * unrewarded one.
     */
    private int nRewardCalls;

    public Bee7Clips(boolean premium) {
        mType = premium ? Bee7Type.PREMIUM : Bee7Type.NON_PREMIUM;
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
    public synchronized boolean showClip() {
        // hasClip is cleared before showing, so a second call returns false until a new clip
        // loads.
        if (!hasClip) {
            return false;
        }

        hasClip = false;

        class Shown {

            boolean shown;

        }

        final Shown result = new Shown();

        // The lock is taken before posting so the UI thread's signal cannot happen before await;
        // await releases the lock while waiting.
        lock.lock();

        try {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    result.shown = VideoAdUnit.showUnit(mType.getBee7VideoUnitType(isInTestMode()));

                    lock.lock();

                    try {
                        cond.signal();
                    } finally {
                        lock.unlock();
                    }
                }
            });

            // Waits without a timeout until the UI runnable has tried the show.
            cond.await();
        } catch (InterruptedException ex) {
            // nothing to do
        } finally {
            lock.unlock();
        }

        if (result.shown) {
            // Only a successful show schedules preloading of the next video.
            preloadVideoDelayed();
        }

        return result.shown;
    }

    private String getId() {
        // Placement from grid params, defaulting to AdParams.Bee7.apiKey.
        return getGridParams().placement;
    }

    @Override
    public void setup() {
        final String id = getId();
        // The id check runs before the counter, so a missing id throws on every call.
        if (id == null) {
            throw new MissingAdProviderIdException(this);
        }

        // The first call sees 0 and continues; every later call sees a positive count and returns.
        if (nSetup++ > 0) {
            return; // already setup
        }

        super.setup();

        VideoAdUnit.init(getActivity(), id);
        VideoAdUnit.setVideoAdUnitCallbacks(mType.getBee7VideoUnitType(isInTestMode()), this);
    }

    @Override
    public boolean loadClip() {
        if (hasClip) {
            return true;
        }

        Logger.debug(TAG, "loadClip");

        lock.lock();

        try {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    VideoAdUnit.loadUnit(mType.getBee7VideoUnitType(isInTestMode()));
                }
            });

            // After a signal, returns hasClip: true after loadSucceeded, false after loadFailed.
            // On timeout it returns false, yet a late success still sets hasClip, so the next call
            // returns true at once.
            if (cond.await(timeout, TimeUnit.MILLISECONDS)) {
                return hasClip;
            }

            Logger.debug(TAG, "loadClip: timeout has happened. Waited for more than: " + (timeout / 1000) + " seconds.");
        } catch (InterruptedException ex) {
            // nothing to do
        } finally {
            lock.unlock();
        }

        return false;
    }

    @Override
    protected int getPoints() {
        // No points are kept; spendPoints below always succeeds.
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

    @Override
    public void onPause() {
        // nop
    }

    @Override
    public void onResume() {
        // nop
    }

    @Override
    public void loadFailed(String unitId) {
        // Wakes a waiting loadClip without setting hasClip, so it returns false.
        Logger.debug(TAG, "loadFailed. UnitId: " + unitId);

        lock.lock();

        try {
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void loadSucceeded(String unitId) {
        Logger.debug(TAG, "loadSucceeded. UnitId: " + unitId);

        lock.lock();

        try {
            hasClip = true;

            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void unitClosed(String unitId) {
        Logger.debug(TAG, "unitClosed. UnitId: " + unitId);

        // A close with no reward call reports completion with amount 0 and false; the counter is
        // then reset for the next show.
        if (nRewardCalls == 0) {
            videoCompleted(0, false);
        }

        nRewardCalls = 0;
    }

    @Override
    public void issueReward(String unitId, int amount) {
        Logger.debug(TAG, "issueReward. UnitId: " + unitId);

        // Each reward callback reports completion and marks the view as rewarded.
        nRewardCalls++;
        videoCompleted();
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

        public String placement = AdParams.Bee7.apiKey;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }

    }

    private enum Bee7Type {

        NON_PREMIUM("Bee7Clips", "bee7-clips", "VIDEO_AD"),
        PREMIUM("Bee7Clips-2nd", "bee7-clips-premium", "VIDEO_AD_PREMIUM");

        private final String providerId;
        private final String o7CallProviderId;
        private final String bee7VideoUnitType;

        Bee7Type(String providerId, String o7CallProviderId, String bee7VideoUnitType) {
            this.providerId = providerId;
            this.o7CallProviderId = o7CallProviderId;
            this.bee7VideoUnitType = bee7VideoUnitType;
        }

        /**
         * Test mode uses the same test unit type for both flavors.
         */
        public String getBee7VideoUnitType(boolean isTest) {
            return isTest ? "VIDEO_AD_TEST" : bee7VideoUnitType;
        }

    }

}
