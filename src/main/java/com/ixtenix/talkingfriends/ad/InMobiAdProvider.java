/*
 * Supplies InMobi banner ads to the ad manager, in a standard or a 13-plus variant chosen at
 * construction. A calling thread runs setup first, which builds the banner on the UI thread and
 * blocks until that is done. After that, requestFreshAd posts a load to the UI thread and blocks
 * on a shared lock and condition until a listener callback signals success or failure, or a
 * timeout passes. A success is stored as a timestamp in lastAdReceived and is handed out by
 * advancing lastAdDelivered to match it.
 */
package com.ixtenix.talkingfriends.ad;

import android.view.View;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.InmobiManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class InMobiAdProvider extends AdProviderBase<InMobiAdProvider.GridParams> implements InMobiBanner.BannerAdListener {

    private static final String TAG = "InMobiAdProvider";
    private InMobiBanner adView;
    /**
     * These two timestamps differ only while a loaded ad has not yet been handed out. They are
     * volatile because the UI-thread callbacks write lastAdReceived while the requesting thread
     * reads it.
     */
    private volatile long lastAdReceived;
    private volatile long lastAdDelivered;

    /**
     * Both are shared between the blocking caller and UI-thread code, and one condition serves
     * setup completion, load success and load failure.
     */
    private ReentrantLock adReceivedLock;
    private Condition adReceivedCond;
    private long lastLoadBannerTm;
    /**
     * loadBanner skips any load call that comes within this many milliseconds of the last accepted
     * one.
     */
    private static final long LOAD_BANNER_MIN_TIME_MS = 20 * 1000; // minimum time between banner load calls

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

        /**
         * This stays null unless the grid configuration sets it, and getId then falls back to the
         * AdParams placement for the chosen age variant.
         */
        public Long placement = null;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * The 13-plus flag picks the reported name and the default placement, and it gates setup and
     * loading on the over-13 check.
     */
    public InMobiAdProvider(AdManager adManager, int priority, boolean is13Plus) {
        super(adManager, priority);
        this.is13plus = is13Plus;
        name = is13Plus ? "InMobi-13plus" : "InMobi";
        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();
    }

    @Override
    public void setup() {
        // A second call only reruns the base setup and keeps the existing banner view.
        if (adView != null) {
            super.setup();
            return;
        }

        Long bannerPlacementId = getId();
        if (bannerPlacementId == null) {
            throw new MissingAdProviderIdException(getName() + " banner placement is missing");
        }

        if (is13plus && !BaseAdManager.canUseOver13AdPositions()) {
            throw new AgeGateNotPassedException(this);
        }

        // The lock is taken before posting so that the UI thread's signal cannot fire before await
        // starts waiting. await releases the lock, which lets the runnable acquire it and signal.
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    InmobiManager.initInMobi(adManager.isInDebugMode(), adManager.getActivity());
                    adView = new InMobiBanner(adManager.getActivity(), bannerPlacementId);
                    adView.setListener(InMobiAdProvider.this);

                    // Auto refresh is off, so new ads load only through the throttled loadBanner
                    // calls made by requestFreshAd.
                    adView.setEnableAutoRefresh(false);

                    RelativeLayout topLevel = createTopLevel(adView);
                    topLevel.addView(adView);

                    setupLayout(topLevel);

                    adReceivedLock.lock();
                    try {
                        adReceivedCond.signal();
                    } finally {
                        adReceivedLock.unlock();
                    }
                }
            });
            adReceivedCond.await();
        } catch (InterruptedException e) {
            // ignore
        } finally {
            adReceivedLock.unlock();
        }
    }

    private Long getId() {
        return getGridParams().placement != null
               ? getGridParams().placement
               : (is13plus ? AdParams.InMobi.bannerPlacement13Plus : AdParams.InMobi.bannerPlacement);
    }

    @Override
    protected View getAdView() {
        // The parent is the top-level layout built in setup, so this works only after setup has
        // created adView.
        return (View) adView.getParent();
    }

    @Override
    public boolean requestFreshAd() {
        InmobiManager.setInMobiAgeAndGenderMaybe(is13plus, AdManager.getAdManagerCallback().getAdManager());

        // An ad that arrived after an earlier request timed out is handed out here without loading
        // again.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            return true;
        }

        if (is13plus && !BaseAdManager.canUseOver13AdPositions()) {
            Logger.warning(TAG, "not fetching new InMobi 13+ banner ad as we are not allowed to use 13+ banners.");
            return false;
        }

        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    loadBanner();
                }
            });
            // This returns false when no callback signals within AD_REFRESH_TIMEOUT, for example
            // when loadBanner skipped the load because of the throttle.
            boolean got = adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS);
            if (!got) {
                failReason = "fail-timeout";
                return false;
            }
            // After a success callback the timestamps differ, so the recursive call takes its
            // first branch and returns true. The lock is reentrant, so the nested lock call does
            // not block. After a failure callback the timestamps are equal, and false is returned
            // with failReason set by the callback.
            if (lastAdDelivered != lastAdReceived) {
                return requestFreshAd();
            }
            return false;
        } catch (InterruptedException e) {
            Logger.error(TAG, "requestFreshAd", e);
            return false;
        } finally {
            adReceivedLock.unlock();
        }
    }

    private void loadBanner() {
        long now = System.currentTimeMillis();
        // Example: if the last accepted load was at 100000 ms, a call at 115000 ms fails the test
        // 115000 > 120000 and only logs, while a call at 121000 ms loads.
        if (now > lastLoadBannerTm + LOAD_BANNER_MIN_TIME_MS) {
            lastLoadBannerTm = now;
            adView.load();
        } else {
            Logger.warning(TAG, "At least 20, must pass between load calls. Time now: " + new Date(now));
        }
    }

    @Override
    public void onAdLoadSucceeded(InMobiBanner ad) {
        Logger.debug(TAG, "onAdLoadSucceeded");

        adReceivedLock.lock();
        try {
            // The timestamp is set under the lock before signaling, so the woken requester sees
            // the new value when it compares timestamps.
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onAdLoadFailed(InMobiBanner ad, InMobiAdRequestStatus status) {
        Logger.debug(TAG, "onAdLoadFailed, status: " + status.getStatusCode());
        // failReason is set before signaling, so the woken requester, which returns false, leaves
        // it describing this failure.
        if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL) {
            failReason = "fail-nofill";
        } else {
            failReason = "fail-other";
        }

        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onAdDisplayed(InMobiBanner ad) {
        Logger.debug(TAG, "onAdDisplayed");
    }

    @Override
    public void onAdDismissed(InMobiBanner ad) {
        Logger.debug(TAG, "onAdDismissed");
    }

    @Override
    public void onAdInteraction(InMobiBanner ad, Map<Object, Object> params) {
        Logger.debug(TAG, "onAdInteraction");
    }

    @Override
    public void onUserLeftApplication(InMobiBanner ad) {
        Logger.debug(TAG, "onUserLeftApplication");
    }

    @Override
    public void onAdRewardActionCompleted(InMobiBanner ad, Map<Object, Object> rewardParams) {
        Logger.debug(TAG, "onAdRewardActionCompleted");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getFingerPrint() {
        // Only the 13-plus variant replaces the fingerprint with a fixed value; the standard
        // variant keeps the base value.
        if (is13plus) {
            return 35;
        } else {
            return super.getFingerPrint();
        }
    }
}
