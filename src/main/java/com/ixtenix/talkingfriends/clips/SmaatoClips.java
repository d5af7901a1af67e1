/*
 * Wraps a Smaato rewarded video as a clip provider for one of three ad configurations, chosen from
 * the SmaatoManager given to the constructor. setup() builds the RewardedVideo once on the UI
 * thread. loadClip() then starts a load and blocks until a listener callback reports ready or
 * failure, and showClip() runs show() on the UI thread. One lock and one condition are shared by
 * these blocking calls and the callbacks. setup() has to run before loadClip() or showClip() use
 * mRewardedVideo, and a reward saved on completion is reported when the video closes or the app
 * resumes.
 */
package com.ixtenix.talkingfriends.clips;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.AgeGenderCheckHelper;
import com.ixtenix.talkingfriends.SmaatoManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.smaato.soma.internal.requests.settings.UserSettings;
import com.smaato.soma.video.RewardedVideo;
import com.smaato.soma.video.RewardedVideoListener;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SmaatoClips extends ClipProvider<SmaatoClips.GridParams> implements RewardedVideoListener {

    private static final String TAG = "SmaatoClips";
    private final SmaatoType mType;

    /**
     * Each constant holds the provider IDs and the default publisher and adspace IDs, which are
     * used when the grid params leave them null.
     */
    private enum SmaatoType {
        UNDER_13("SmaatoClips",
                "smaato-clips",
                AdParams.Smaato.publisherID,
                AdParams.Smaato.clipAdspaceID),
        OVER_13("SmaatoClips-13plus",
                "smaato-clips-13plus",
                AdParams.Smaato.publisherID,
                AdParams.Smaato.clipAdspaceID13plus),
        SMAATO_2ND("SmaatoClips-2nd", "smaato-clips-2nd",
                AdParams.Smaato.publisherID,
                AdParams.Smaato.clipAdspaceID_2nd);


        private final String providerId;
        private final String o7CallProviderId;
        private final Integer publisherID;
        private final Integer adspaceID;

        SmaatoType(final String providerId, final String o7CallProviderId, final Integer publisherID, final Integer adspaceID) {
            this.providerId = providerId;
            this.o7CallProviderId = o7CallProviderId;
            this.publisherID = publisherID;
            this.adspaceID = adspaceID;
        }
    }

    /**
     * Set by onReadyToShow() and cleared by onFailedToLoadAd(). The UI block in showClip() calls
     * show() only while it is true.
     */
    private boolean isReady;
    private boolean videoHasStarted;
    /**
     * True from the start of a load until a ready or failure callback arrives, and guarded by
     * lock. While it is true, later loadClip() calls return false at once.
     */
    private boolean loading;
    private RewardedVideo mRewardedVideo;
    /**
     * Reward from the last completed video. It is held until onWillClose() or onResume() reports
     * it, then reset to zero.
     */
    private int mRewardAmount;
    private final Lock lock = new ReentrantLock();
    /**
     * Signalled by the UI-thread blocks and the load callbacks to wake a thread waiting in
     * setup(), loadClip() or showClip().
     */
    private final Condition cond = lock.newCondition();
    /**
     * Counts the setup() calls that pass the ID and age checks; only the first of them goes on to
     * create the video.
     */
    private int nSetup;

    public SmaatoClips(final SmaatoManager manager) {
        // Only the three known managers are accepted and any other value throws, so mType is
        // always set once construction succeeds.
        switch (manager) {
            case SMAATO:
                mType = SmaatoType.UNDER_13;
                break;
            case SMAATO_13PLUS:
                mType = SmaatoType.OVER_13;
                break;
            case SMAATO_2ND:
                mType = SmaatoType.SMAATO_2ND;
                break;
            default:
                throw new IllegalStateException("SmaatoClips type not provided!");
        }
    }

    /**
     * Test mode always uses the fixed test publisher. Otherwise a publisherId from the grid params
     * wins, and the type's default is used when it is null.
     */
    private Integer getPublisherId(boolean test) {
        if (test) {
            return AdParams.Smaato.test_clipPublisherID;
        } else {
            return getGridParams().publisherId == null ? mType.publisherID : getGridParams().publisherId;
        }
    }

    /**
     * Makes the same choice as getPublisherId(): the test ID, then the grid placement, then the
     * type's default adspace.
     */
    private Integer getAdspaceId(boolean test) {
        if (test) {
            return AdParams.Smaato.test_clipAdspaceID;
        } else {
            return getGridParams().placement == null ? mType.adspaceID : getGridParams().placement;

        }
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
    public void onPause() {
    }

    @Override
    public void onResume() {
        if (videoHasStarted || mRewardAmount > 0) {
            // Report any pending reward when coming back from a started or finished video.
            super.videoCompleted(mRewardAmount, false);
            videoHasStarted = false;
            mRewardAmount = 0;
        }
    }

    /**
     * Filled in by setup() only for the OVER_13 type. They decide whether age and gender are
     * written into the video's user settings.
     */
    boolean canPassAge = false;
    boolean canPassGender = false;

    @Override
    public void setup() {
        Logger.debug(TAG, "setup");

        // These checks run on every setup() call, before nSetup is incremented, so a call that
        // throws is not counted and builds nothing.
        if (getPublisherId(false) == null)
            throw new MissingAdProviderIdException("Missing publisherId for " + getProviderID());
        if (getAdspaceId(false) == null)
            throw new MissingAdProviderIdException("Missing adspaceId for " + getProviderID());

        // The over-13 type refuses setup when over-13 positions are not allowed; otherwise it
        // reads whether age and gender may be passed on.
        if (mType == SmaatoType.OVER_13 && !canUseOver13AdPositions())
            throw new AgeGateNotPassedException(SmaatoClips.this);

        if (mType == SmaatoType.OVER_13 && canUseOver13AdPositions()) {
            canPassAge = AgeGenderCheckHelper.canPassAge(AdManager.getAdManagerCallback().getActivity());
            canPassGender = AgeGenderCheckHelper.canPassGender(AdManager.getAdManagerCallback().getActivity());
        }

        // Post-increment: the first call sees 0 and continues, while later calls see 1 or more and
        // return without rebuilding.
        if (nSetup++ > 0) {
            return;
        }

        super.setup();

        mRewardAmount = 0;
        // The lock is held before posting, so the block's signal can only come once this thread
        // has released the lock in await(). Because the lock is reentrant, the block can still
        // take it when it runs at once on this same thread.
        lock.lock();
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mRewardedVideo = new RewardedVideo(getActivity());
                    mRewardedVideo.getAdSettings().setPublisherId(getPublisherId(isInTestMode()));
                    mRewardedVideo.getAdSettings().setAdspaceId(getAdspaceId(isInTestMode()));
                    mRewardedVideo.setAutoCloseDuration(5);
                    mRewardedVideo.setRewardedVideoListener(SmaatoClips.this);

                    // COPPA is flagged for the UNDER_13 and SMAATO_2ND types and cleared only for
                    // OVER_13.
                    mRewardedVideo.getUserSettings().setCOPPA(mType != SmaatoType.OVER_13);

                    if (canPassAge) {
                        int year = getAdManager().getAgeGateYearOfBirth();
                        if (year > 0) {
                            // Age is the whole-year difference between the current calendar year
                            // and the stored birth year. A year of 0 or less passes no age.
                            int age = Calendar.getInstance().get(Calendar.YEAR) - year;
                            mRewardedVideo.getUserSettings().setAge(age);
                        }
                    }

                    if (canPassGender) {
                        // 1 = male, 2 = female
                        int gender = getAdManager().getAgeGateUserGender(getAdManager().getActivity());
                        // Any gender code other than 1 or 2 leaves the gender unset.
                        if (gender == 1) {
                            mRewardedVideo.getUserSettings().setUserGender(UserSettings.Gender.MALE);
                        }
                        if (gender == 2) {
                            mRewardedVideo.getUserSettings().setUserGender(UserSettings.Gender.FEMALE);
                        }
                    }
                    lock.lock();
                    try {
                        cond.signal();
                    } finally {
                        lock.unlock();
                    }
                }
            });
            // Releases the lock and waits until the UI block has created the video object; when
            // already on the UI thread the block has run and no wait is needed.
            while (mRewardedVideo == null) {
                cond.await();
            }
        } catch (Exception ignored) {
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean loadClip() {
        // A clip that is already loaded is reported at once, without a new request.
        if (!hasClip) {
            Logger.debug(TAG, "loadClip");
            lock.lock();
            try {
                // Only one load runs at a time, because loading is cleared only by onReadyToShow()
                // or onFailedToLoadAd().
                if (loading) {
                    Logger.debug(TAG, "loadClip: Still loading SmaatoClips, returning");
                    return false;
                }
                loading = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRewardedVideo.asyncLoadNewBanner();
                    }
                });
                // Waits up to timeout ms for a load callback. When signalled it returns hasClip,
                // which onReadyToShow() sets true and onFailedToLoadAd() leaves false. A timeout
                // or interrupt returns false, and loading stays set until a callback arrives.
                if (cond.await(timeout, TimeUnit.MILLISECONDS)) {
                    return hasClip;
                }
            } catch (InterruptedException ignored) {
            } finally {
                lock.unlock();
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean showClip() {

        Logger.debug(TAG, "showClip() haveClip: " + hasClip);

        if (!hasClip) {
            return false;
        }

        // Cleared before showing, so a loaded clip is shown only once and another loadClip() is
        // needed afterwards.
        hasClip = false;

        lock.lock();
        try {
            // The block signals even when the video is not ready, so the await below is always
            // woken by it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isReady) {
                        getAdManager().checkIfInterstitialWillBeShown(getProviderID());
                        mRewardedVideo.show();
                    }
                    lock.lock();
                    try {
                        cond.signal();
                    } finally {
                        lock.unlock();
                    }
                }
            });
            cond.await();
        } catch (InterruptedException ignored) {
        } finally {
            lock.unlock();
        }

        // The result follows isReady, which also decided whether the block above called show().
        return isReady;
    }


    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public Integer publisherId;
        public Integer placement;


        @Override
        protected String getParams() {
            // String concatenation prints "null" for any override left unset.
            return "publisherId=" + publisherId + ", placement=" + placement;

        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void onRewardedVideoStarted() {
        Logger.debug(TAG, "onRewardedVideoStarted()");
        // Marks a video in progress, so onResume() reports it even if no completion callback
        // arrives.
        videoHasStarted = true;
    }

    @Override
    public void onFirstQuartileCompleted() {
        Logger.debug(TAG, "onFirstQuartileCompleted()");
    }

    @Override
    public void onSecondQuartileCompleted() {
        Logger.debug(TAG, "onSecondQuartileCompleted()");
    }

    @Override
    public void onThirdQuartileCompleted() {
        Logger.debug(TAG, "onThirdQuartileCompleted()");
    }

    @Override
    public void onRewardedVideoCompleted() {
        Logger.debug(TAG, "onRewardedVideoCompleted()");
        // Only stores the reward; onWillClose() or onResume() reports it later.
        mRewardAmount = getAmount();
        videoHasStarted = false;
    }

    @Override
    public void onReadyToShow() {
        isReady = true;
        Logger.debug(TAG, "onReadyToShow()");
        lock.lock();
        try {
            loading = false;
            // Setting hasClip and signalling wakes a loadClip() that is waiting for this load, and
            // it then returns true.
            hasClip = true;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onWillShow() {
        Logger.debug(TAG, "onWillShow()");
    }

    @Override
    public void onWillOpenLandingPage() {
        Logger.debug(TAG, "onWillOpenLandingPage()");
    }

    @Override
    public void onWillClose() {
        Logger.debug(TAG, "onWillClose()");
        // Reports the stored reward, which is zero when no completion callback came, then resets
        // it so a later onResume() does not report the same amount again.
        super.videoCompleted(mRewardAmount, false);
        mRewardAmount = 0;
        preloadVideo();
    }

    @Override
    public void onFailedToLoadAd() {
        Logger.debug(TAG, "onFailedToLoadAd()");
        // hasClip stays false here, so the loadClip() woken by this signal returns false.
        isReady = false;
        lock.lock();
        try {
            loading = false;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

}
