/*
 * Supplies rewarded video clips through the MoPub SDK for one of three MopubManager variants,
 * which select the provider IDs, the default placement and whether the 13+ age gate applies. setup
 * resolves the placement and registers the instance with one static Listener, which is shared by
 * every instance and routes SDK callbacks to instances by ad unit ID. loadClip and showClip post
 * SDK calls to the UI thread and block the caller on the lock's condition until a callback or the
 * posted runnable signals it. The reward recorded on completion is reported when the video closes,
 * and then a new clip is preloaded. setup has to run before loading or showing, because it sets
 * placementId.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.MoPubAdProvider;
import com.ixtenix.talkingfriends.ad.MopubManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MopubClips extends ClipProvider<MopubClips.GridParams> {

    private static final String TAG = "MopubClips";

    /**
     * Shared by the calling thread, which waits on cond, and by the UI-thread runnables and SDK
     * callbacks that signal it; load and show use the same condition.
     */
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();
    /**
     * True from a load request until the success or failure callback; while it is set, another
     * loadClip returns false instead of sending a second request.
     */
    private boolean loading;
    /**
     * Counts setup calls so that only the first one runs super.setup.
     */
    private int nSetup;

    /**
     * Static, so one MoPub listener serves all instances; the first staticSetup call creates it.
     */
    private static Listener listener;

    private String placementId;

    private final MopubManager mType;

    /**
     * Set when a completion reports a successful reward, then read and cleared on close; if no
     * successful completion came first, close reports 0.
     */
    private int mRewardAmount;

    public MopubClips(MopubManager type) {
        mType = type;
    }

    // ClipProvider overrides
    @Override
    public String getProviderID() {
        // The variant picks the ID; for example, MOPUB_FIRST gives "MopubClips-first".
        switch (mType) {
            case MOPUB:
                return "MopubClips";
            case MOPUB_13PLUS:
                return "MopubClips-13plus";
            case MOPUB_FIRST:
                return "MopubClips-first";
            default:
                throw new IllegalStateException("MopubClips type not provided!");
        }
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    @Override
    public String getO7CallProviderID() {
        switch (mType) {
            case MOPUB:
                return "mopub-clips";
            case MOPUB_13PLUS:
                return "mopub-clips-13plus";
            case MOPUB_FIRST:
                return "mopub-clips-first";
            default:
                throw new IllegalStateException("MopubClips type not provided!");
        }
    }

    @Override
    protected int getPoints() {
        // No point balance is kept for this provider, so every spend request succeeds.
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

            return false; // We don't have a clip to show
        }

        // Cleared before the canUse check, so a refused show still drops the cached clip and a new
        // load is needed.
        hasClip = false; // Not cached any more, have to re-cache
        // after showing the clip

        if (!canUse(mType == MopubManager.MOPUB_13PLUS)) {
            return false;
        }

        // Mutable holder, because the anonymous runnable can capture only effectively final locals
        // but has to report its result back to this thread.
        class ShownFlag {
            boolean shown;
        }
        final ShownFlag flag = new ShownFlag();

        // The lock is held before posting, so the runnable's signal waits until cond.await
        // releases it, and the wake-up is not lost.
        lock.lock();
        try {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Asks the SDK whether a video is still ready for this placement; if not,
                    // nothing is shown and showClip returns false.
                    flag.shown = MoPub.hasRewardedVideo(placementId);
                    if (flag.shown) {
                        getAdManager().checkIfInterstitialWillBeShown(
                                getProviderID());

                        MoPub.showRewardedVideo(placementId);
                    }
                    lock.lock();
                    try {
                        cond.signal();
                    } finally {
                        lock.unlock();
                    }

                }
            });

            // Waits with no timeout until the runnable signals.
            cond.await();

        } catch (InterruptedException e) {
            // fall through and report the current flag

        } finally {

            lock.unlock();
        }
        // False when the SDK had no video, or when the thread was interrupted before the runnable
        // set the flag.
        return flag.shown;

    }

    /**
     * Runs on the UI thread. Each call adds the clip under its placement; the HashSet keeps one
     * entry per instance for each ID.
     */
    private static void staticSetup(Activity activity, MopubClips clip,
                                    String placementId) {

        if (listener == null) {
            listener = new Listener();
            MoPub.initializeRewardedVideo(activity);
            MoPub.setRewardedVideoListener(listener);
        }

        listener.registerCallback(placementId, clip);
    }

    @Override
    public void setup() {
        if (mType == MopubManager.MOPUB_13PLUS) {
            // A placement from the grid params overrides the variant's default; for example,
            // MOPUB_FIRST with a null placement uses firstRewardedVideoUnitID.
            placementId = getGridParams().placement == null ? AdParams.MoPub.twitterRewardedVideoUnitID : getGridParams().placement;
        } else if (mType == MopubManager.MOPUB_FIRST) {
            placementId = getGridParams().placement == null ? AdParams.MoPub.firstRewardedVideoUnitID : getGridParams().placement;
        } else {
            placementId = getGridParams().placement == null ? AdParams.MoPub.rewardedVideoID : getGridParams().placement;
        }

        // Throws only when both the grid placement and the variant's default are null.
        if (placementId == null) {
            throw new MissingAdProviderIdException(this);
        }

        // The test ID replaces the placement after the null check, so a missing ID still throws in
        // test mode.
        if (isInTestMode()) {
            placementId = AdParams.MoPub.testRewardedVideoID;
        }
        if (mType == MopubManager.MOPUB_13PLUS) {
            if (!canUseOver13AdPositions()) {
                Logger.error(TAG, "setup: cannot use over 13 ad positions: " + getProviderID());
                throw new AgeGateNotPassedException(this);
            }
        }

        // Each instance runs the full setup only once; a later changed placement updates
        // placementId and is registered with the listener below.
        if (nSetup++ == 0) {
            super.setup();

            Logger.debug(TAG, "setup() mopub version: 4.15.0");
        }

        // Registration runs on every call, so a changed placementId is also routed to this
        // instance.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                staticSetup(AdManager.getAdManagerCallback().getActivity(),
                        MopubClips.this, placementId);
            }

        });

    }

    private String getKeywords() {
        // Builds the keyword parameters with the 13+ flag for the MOPUB_13PLUS variant, then turns
        // them into the string sent with the load request.
        return MoPubAdProvider.stringifyKeywordParams(MoPubAdProvider.getKeywordParams(mType == MopubManager.MOPUB_13PLUS));
    }

    @Override
    public boolean loadClip() {
        boolean retVal;

        if (!canUse(mType == MopubManager.MOPUB_13PLUS)) {
            return false;
        }

        if (hasClip) {
            return true;
        }

        Logger.debug(TAG, "loadClip");

        lock.lock();
        try {

            // Checked and set under the lock, so concurrent loadClip calls send only one request.
            if (loading) {
                Logger.debug(TAG, "loadClip: Still loading MopubClips , returning");
                return false;
            }

            loading = true;

            final String mopubKwd = getKeywords();

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    MoPub.loadRewardedVideo(placementId, new MoPubRewardedVideoManager.RequestParameters(mopubKwd, null));
                }

            });

            // The await returns false on timeout; otherwise the result is hasClip, which the
            // success callback sets and the failure callback leaves false.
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

    public void onRewardedVideoLoadSuccess(String adUnitId) {
        Logger.debug(TAG, "onRewardedVideoLoadSuccess() adUnityId: " + adUnitId);
        lock.lock();
        try {
            // Clears loading, marks the clip as cached and wakes the thread waiting in loadClip.
            loading = false;
            hasClip = true;
            cond.signal();
        } finally {
            lock.unlock();
        }

    }

    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode error) {
        Logger.debug(TAG, "onRewardedVideoLoadFailure() error: " + error);
        lock.lock();
        try {
            // Wakes loadClip without setting hasClip, so it returns false.
            loading = false;
            cond.signal();

        } finally {
            lock.unlock();
        }
    }

    public void onRewardedVideoStarted(String adUnitId) {
        Logger.debug(TAG, "onRewardedVideoStarted() adUnityId: " + adUnitId);
    }

    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode error) {
        Logger.error(TAG, "onRewardedVideoPlaybackError() error: " + error);
    }

    public void onRewardedVideoClosed(String adUnitId) {
        Logger.debug(TAG, "onRewardedVideoClosed() adUnitId: " + adUnitId);
        // Reports the amount stored at completion, then resets it, so a later close with no
        // successful completion reports 0.
        videoCompleted(mRewardAmount, false);
        mRewardAmount = 0;
        preloadVideo(); // Start loading the next clip
    }

    public void onRewardedVideoCompleted(final String adUnitId, final MoPubReward reward) {
        Logger.debug(TAG, "onRewardedVideoCompleted() isReward: " + reward.isSuccessful());

        // Only a successful reward stores an amount; a failed one leaves the previous value.
        if (reward.isSuccessful()) {
            mRewardAmount = getAmount();
        }

    }


    @Override
    public void onPause() {
        // nothing to do
    }

    @Override
    public void onResume() {
        // nothing to do
    }

    // ---------------------

    public static class GridParams extends BaseAdManager.GridParams implements
            NonObfuscatable {

        /**
         * When null, setup uses the variant's default placement.
         */
        public String placement;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }

    }

    private static class Listener implements MoPubRewardedVideoListener {

        /**
         * Maps an ad unit ID to the instances registered for it; events for IDs that are not in
         * the map are ignored.
         */
        private Map<String, Set<MopubClips>> callbacks = new HashMap<String, Set<MopubClips>>();

        public void onRewardedVideoLoadSuccess(String adUnitId) {
            Logger.debug(TAG, "onRewardedVideoLoadSuccess = " + adUnitId);
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips clip : callbacks.get(adUnitId)) {
                    clip.onRewardedVideoLoadSuccess(adUnitId);
                }
            }
        }

        public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
            Logger.debug(TAG, "onRewardedVideoLoadFailure = " + adUnitId);
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips clip : callbacks.get(adUnitId)) {
                    clip.onRewardedVideoLoadFailure(adUnitId, errorCode);
                }
            }
        }

        public void onRewardedVideoStarted(String adUnitId) {
            Logger.debug(TAG, "onRewardedVideoStarted = " + adUnitId);
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips clip : callbacks.get(adUnitId)) {
                    clip.onRewardedVideoStarted(adUnitId);
                }
            }
        }

        public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
            Logger.debug(TAG, "onRewardedVideoPlaybackError = " + adUnitId);
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips clip : callbacks.get(adUnitId)) {
                    clip.onRewardedVideoPlaybackError(adUnitId, errorCode);
                }
            }
        }

        public void onRewardedVideoClicked(String adUnitId) {
            Logger.debug(TAG, "onRewardedVideoClicked = " + adUnitId);
        }

        public void onRewardedVideoClosed(String adUnitId) {
            Logger.debug(TAG, "onRewardedVideoClosed = " + adUnitId);
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips clip : callbacks.get(adUnitId)) {
                    clip.onRewardedVideoClosed(adUnitId);
                }
            }
        }

        /**
         * One completion event can name several ad unit IDs; each is cast to String and sent to
         * every instance registered under it.
         */
        public void onRewardedVideoCompleted(final Set ids, final MoPubReward reward) {
            Logger.debug(TAG, "onRewardedVideoCompleted = " + ids);
            for (Object obj : ids) {
                String adUnitId = (String) obj;
                if (callbacks.containsKey(adUnitId)) {
                    for (MopubClips clip : callbacks.get(adUnitId)) {
                        clip.onRewardedVideoCompleted(adUnitId, reward);
                    }
                }
            }
        }

        private void registerCallback(String placementId, MopubClips clip) {
            // The set is created on the first registration for a placement.
            Set<MopubClips> placementCallbacks = callbacks.get(placementId);
            if (placementCallbacks == null) {
                placementCallbacks = new HashSet<MopubClips>();
                callbacks.put(placementId, placementCallbacks);
            }
            placementCallbacks.add(clip);
            Logger.debug(TAG, "callbacks = " + callbacks);
        }
    }

}
