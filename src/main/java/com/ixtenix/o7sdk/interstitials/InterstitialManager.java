/*
 * Decides when to fetch and show interstitial ads from a GRID configuration, a session count and
 * play time kept in the "prefs" SharedPreferences, and per-show timeouts. initialize loads the
 * counters and configuration, then posts a fetch loop on the handler from HandlerFactory. The loop
 * fetches while no ad is loaded and the silence and preload timeouts allow, and stops once one is
 * loaded. showInterstitial shows a loaded ad only for a configured from/to transition after the
 * show timeout, then restarts the loop. onResume and onPause keep the play time that feeds the
 * silence check, and mStopFetching and mIsAdRollerRunning pass state between the loop and callers.
 */
package com.ixtenix.o7sdk.interstitials;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.o7sdk.GridHelper;
import com.ixtenix.o7sdk.O7SDK;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InterstitialManager {
    private static final String TAG = "InterstitialManager";
    /**
     * Silence thresholds: interstitials are held back until total play time exceeds the seconds or
     * the session count reaches the sessions, whichever comes first.
     */
    private int mInterstitialInitialSilenceTime;
    private int mInterstitialInitialSilenceSessions;
    private List<InterstitialTransition> mTransitions;
    /**
     * Timeout strings in seconds, indexed by how many interstitials were shown this run, with the
     * last entry reused once the count passes the array's end.
     */
    private String[] mInterstitialPreloadTimeouts;
    private String[] mInterstitialTimeouts;
    /**
     * Epoch milliseconds of the last show, or of initialization before any show; both timeouts are
     * measured from it.
     */
    private long mInterstitialLastShownTime;
    private int mInterstitialShownCount;
    private int mSessionCount;
    private Activity mActivity;
    private boolean mIsInitialized;
    /**
     * Volatile because the fetch loop writes it while showInterstitial reads it on the caller's
     * thread.
     */
    private volatile boolean mIsAdRollerRunning;
    private boolean mStopFetching;

    private Handler mFetchingHandler;
    private boolean mGotConfigurations = false;

    /**
     * Play time bookkeeping: the start of the current session in milliseconds, accumulated seconds
     * across sessions, and the millisecond mark the silence check measures live time from.
     */
    private long session_time_start = 0;
    private long session_time_since_install = 0;
    private long last_update_time = 0;

    public InterstitialManager() {
        mFetchingHandler = HandlerFactory.createHandler(getClass());
        mTransitions = new ArrayList<>();
    }

    public void initialize(Activity activity) {
        // The flag is set before the paying-user check, so a paying user's early return still
        // blocks any later retry of initialization.
        if (mIsInitialized) {
            return;
        }
        mIsInitialized = true;
        if (O7SDK.getIsPayingUser()) {
            Logger.debug(TAG, "User is marked as paying user - will not fetch interstitials!");
            return;
        }
        mActivity = activity;
        readSessionTimeSinceInstall(activity);
        SharedPreferences prefs = mActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // mSessionCount holds the count before this launch is added, so the first launch counts as
        // session 0.
        int session_count = prefs.getInt("m_session_count", 0);
        mSessionCount = session_count;
        prefs.edit().putInt("m_session_count", mSessionCount + 1).apply();
        Logger.debug(TAG, "InterstitialManager initialize() - mSessionCount=" + mSessionCount
                + " session_time_since_install=" + session_time_since_install + "s");
        InterstitialManagerConfigPayload interstitialManagerConfigFile = null;
        try {
            interstitialManagerConfigFile = Util.JSONStringToObj(GridHelper.getInstance().getGridFileContents(), InterstitialManagerConfigPayload.class);
        } catch (Exception e) {
            Logger.error(TAG, "Error acquiring the interstitial configuration from GRID: " + e.getMessage());
        }
        // Any missing section or empty timeout array leaves mGotConfigurations false, which makes
        // every showInterstitial call return false.
        if (interstitialManagerConfigFile == null
                || interstitialManagerConfigFile.ad == null
                || interstitialManagerConfigFile.ad.aC == null
                || interstitialManagerConfigFile.ad.aC.transitions == null
                || interstitialManagerConfigFile.ad.aC.interstitialPreloadTimeouts == null
                || interstitialManagerConfigFile.ad.aC.interstitialTimeouts == null
                || interstitialManagerConfigFile.ad.aC.interstitialPreloadTimeouts.length == 0
                || interstitialManagerConfigFile.ad.aC.interstitialTimeouts.length == 0) {

            Logger.error(TAG, "Configurations were incomplete. Will not fetch interstitials! Please use manual mode instead (O7Ads namespace - fetch & show)");
            return;
        }
        mInterstitialInitialSilenceTime = interstitialManagerConfigFile.ad.aC.interstitialInitialSilenceTime;
        mInterstitialInitialSilenceSessions = interstitialManagerConfigFile.ad.aC.interstitialInitialSilenceSessions;
        for (InterstitialManagerConfigPayload.ISTs tra : interstitialManagerConfigFile.ad.aC.transitions) {
            InterstitialTransition transition = new InterstitialTransition();
            transition.setTransitionFrom(tra.from);
            transition.setTransitionTo(tra.to);
            mTransitions.add(transition);
        }
        mInterstitialPreloadTimeouts = interstitialManagerConfigFile.ad.aC.interstitialPreloadTimeouts;
        mInterstitialTimeouts = interstitialManagerConfigFile.ad.aC.interstitialTimeouts;
        // Starting the clock here makes the first show and preload timeouts count from
        // initialization.
        if (mInterstitialLastShownTime == 0) {
            mInterstitialLastShownTime = System.currentTimeMillis();
        }
        mGotConfigurations = true;
        Logger.debug(TAG, "Interstitial manager is now configured and ready.");
        startFetchingInterstitials(0);
    }

    /**
     *
     * @return false if interstitials are disabled, not configured or none is loaded. True otherwise.
     */
    public boolean showInterstitial(String iFrom, String iTo) {
        if (O7SDK.getIsPayingUser()) {
            Logger.debug(TAG, "User is marked as paying user - will not fetch interstitials!");
            return false;
        }
        if (!mGotConfigurations) {
            Logger.debug(TAG, "Configurations were incomplete. Will not fetch interstitials! Please use manual mode instead (O7Ads namespace - fetch & show)");
            return false;
        }
        if (!haveInterstitial()) {
            if (mIsAdRollerRunning) {
                // Seconds still to wait before preloading, clamped at zero; with a 60 second
                // preload timeout and a show 45 seconds ago this is 15. It is only logged.
                int iTimeToPreload = getTimeToWaitBeforePreloadingNext() -
                        (int) ((System.currentTimeMillis() - mInterstitialLastShownTime) / 1000);
                if (iTimeToPreload < 0) {
                    iTimeToPreload = 0;
                }
                if (!initialSilenceOrSessionsReached()) {
                    Logger.debug(TAG, "Interstitial initial silence time not reached! Will not show anything.");
                } else {
                    Logger.debug(TAG, "Interstitial will preload after " + iTimeToPreload + " seconds, not doing anything now.");
                }
            } else {
                // If the loop has exited and no ad is loaded, it is restarted at once so a later
                // call can show one.
                Logger.debug(TAG, "No interstitial is currently available - not showing anything. Will retry fetching and will show on the next attempt.");
                startFetchingInterstitials(0);
            }
            return false;
        }
        boolean transitionAllowed = false;
        for (InterstitialTransition transition : mTransitions) {
            if (transition.transitionEqualsTo(iFrom, iTo)) {
                transitionAllowed = true;
                break;
            }
            Logger.debug(TAG, "Transition not allowed!");
        }
        // Order matters: the count rises before the fetch loop restarts, so the next preload and
        // show timeouts are read from the next array entry.
        if (transitionAllowed && enoughTimeSinceLastInterstitialPassedToShow()) {
            ++mInterstitialShownCount;
            mInterstitialLastShownTime = System.currentTimeMillis();
            O7Ads.getInterstitials().show(mActivity);
            startFetchingInterstitials(500);
        } else {
            Logger.debug(TAG, "Interstitial not allowed on this transition or not enough time passed!");
        }
        return true;
    }

    /**
     * Clears any earlier stop request before posting. A Runnable posted to a Handler runs on its
     * Looper after earlier ones finish, so a second call made while a loop is blocking waits until
     * that loop exits.
     */
    private void startFetchingInterstitials(long delay) {
        mStopFetching = false;
        mFetchingHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mIsAdRollerRunning = true;
                Logger.debug(TAG, "Fetching interstitial started.");
                boolean haveInterstitial;
                for (int i = 0; !mStopFetching; i++) {
                    haveInterstitial = haveInterstitial();
                    if (haveInterstitial) {
                        Logger.debug(TAG, "Got an interstitial!");
                        // This only raises the flag; the iteration still finishes and waits up to
                        // 5 seconds before the loop condition ends it and clears
                        // mIsAdRollerRunning.
                        stopFetchingInterstitials();
                    }
                    // A fetch is requested at most once per iteration, so requests are at least
                    // about 5 seconds apart while the gates stay open.
                    if (!haveInterstitial && initialSilenceOrSessionsReached() && enoughTimeSinceLastInterstitialPassedToPreload()) {
                        Logger.debug(TAG, "Roller Fetching interstitial now. Iteration: " + i);
                        O7Ads.getInterstitials().fetch(mActivity);
                    }
                    mLock.lock();
                    try {
                        if (mStopFetching) {
                            Logger.debug(TAG, "Interstitial fetcher stopped");
                        }
                        // The timed wait paces the loop; nothing in this class signals the
                        // condition, so each wait ends on timeout or interruption.
                        mSleepUntilNextIterationCondition.await(5000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        mLock.unlock();
                    }
                }
                mIsAdRollerRunning = false;
            }
        }, delay);
    }

    /**
     * Example: silence time 120, 100 stored seconds and a resume 30 seconds ago gives 130 > 120,
     * so true. Before onResume sets last_update_time it is 0, the elapsed term is seconds since
     * the epoch, and the time condition holds.
     */
    private boolean initialSilenceOrSessionsReached() {
        boolean timeReached = session_time_since_install + (int) ((System.currentTimeMillis() - last_update_time) / 1000) > mInterstitialInitialSilenceTime;
        boolean sessionsReached = mSessionCount >= mInterstitialInitialSilenceSessions;
        return (sessionsReached || timeReached);
    }

    private boolean enoughTimeSinceLastInterstitialPassedToShow() {
        String iShowTimeout;
        // Example: timeouts ["30","60","120"] give 30 for count 0, 60 for count 1 and 120 for
        // counts 2 and above.
        if (mInterstitialTimeouts.length - 1 >= mInterstitialShownCount) {
            iShowTimeout = mInterstitialTimeouts[mInterstitialShownCount];
        } else {
            iShowTimeout = mInterstitialTimeouts[mInterstitialTimeouts.length - 1];
        }
        if (iShowTimeout == null) {
            Logger.debug(TAG, "No show timeout for interstitial with index " + mInterstitialShownCount + " was found.");
            return false;
        }
        // Integer.parseInt throws NumberFormatException on a non-numeric entry; the comparison is
        // strict, so with 30 a show needs 31 whole elapsed seconds.
        int iTimeout = Integer.parseInt(iShowTimeout);
        int current_int_could_be = (int) ((System.currentTimeMillis() - mInterstitialLastShownTime) / 1000);
        if (current_int_could_be > iTimeout) {
            Logger.debug(TAG, "Enough time has passed since last interstitial show, can show a new one.");
            return true;
        } else {
            int seconds_left = iTimeout - current_int_could_be;
            Logger.debug(TAG, "Not enough time has passed, wait for " + seconds_left + " more seconds before showing interstitial.");
            return false;
        }
    }

    private int getTimeToWaitBeforePreloadingNext() {
        String iPreloadTimeoutString;
        if (mInterstitialPreloadTimeouts.length - 1 >= mInterstitialShownCount) {
            iPreloadTimeoutString = mInterstitialPreloadTimeouts[mInterstitialShownCount];
        } else {
            iPreloadTimeoutString = mInterstitialPreloadTimeouts[mInterstitialPreloadTimeouts.length - 1];
        }
        // A null entry yields the -1 sentinel, which
        // enoughTimeSinceLastInterstitialPassedToPreload treats as never allowing a preload.
        if (iPreloadTimeoutString == null) {
            Logger.debug(TAG, "No preload timeout for interstitial with index " + mInterstitialShownCount + " was found.");
            return -1;
        }
        return Integer.parseInt(iPreloadTimeoutString);
    }

    private boolean enoughTimeSinceLastInterstitialPassedToPreload() {
        int iPreloadTimeout = getTimeToWaitBeforePreloadingNext();
        if (iPreloadTimeout == -1) {
            Logger.debug(TAG, "iPreloadTimeout == -1");
            return false;
        }
        int current_int_could_be = (int) ((System.currentTimeMillis() - mInterstitialLastShownTime) / 1000);
        if (current_int_could_be > iPreloadTimeout) {
            Logger.debug(TAG, "Enough time has passed since last interstitial show. Allowing to preload a new one.");
            return true;
        } else {
            Logger.debug(TAG, "Not enough time passed to preload interstitial.");
            return false;
        }
    }

    private void stopFetchingInterstitials() {
        if (mIsAdRollerRunning) {
            Logger.debug(TAG, "Interstitial fetcher stopping ");
        } else {
            Logger.debug(TAG, "Interstitial fetcher was not started. Doing nothing");
        }
        // Only the flag changes; a running loop sees it at its next loop check, after its current
        // wait.
        mStopFetching = true;
    }

    private boolean haveInterstitial() {
        // The loaded state lives in the O7Ads interstitial object, so an ad loaded through manual
        // fetch also counts here.
        return O7Ads.getInterstitials().isLoaded();
    }

    public void onResume(Activity activity) {
        // Keeps the Activity passed to later show and fetch calls current, and restarts both
        // session clocks so the silence check counts only live time since this resume.
        this.mActivity = activity;
        session_time_start = System.currentTimeMillis();
        last_update_time = session_time_start;
    }

    public void onPause(Activity activity) {
        // Whole seconds of this session are added and persisted; integer division drops each
        // session's fraction of a second.
        session_time_since_install += (System.currentTimeMillis() - session_time_start) / 1000;
        writeSessionTimeSinceInstall(activity);
    }

    private void readSessionTimeSinceInstall(Activity activity) {
        session_time_since_install = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("m_session_time_since_install", 0);
    }

    private void writeSessionTimeSinceInstall(Activity activity) {
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putLong("m_session_time_since_install", session_time_since_install).apply();
    }

    public void disableForPayingUser(){
        Logger.debug(TAG, "Disabling interstitial manager as the user is now a paying user.");
        // Only stops the loop; the configuration stays, and later calls rely on
        // O7SDK.getIsPayingUser to refuse showing.
        stopFetchingInterstitials();
    }

    /**
     * Field initializers run before the constructor body, so the lock and condition exist before
     * any loop is posted.
     */
    private final Lock mLock = new ReentrantLock();
    private final Condition mSleepUntilNextIterationCondition = mLock.newCondition();
}
