/*
 * setup creates the WelreNex banner view on the UI thread and waits for it. requestFreshAd then
 * posts loadAd to the UI thread and waits on one lock and condition until adLoaded or
 * adFailedToLoad signals, or until the refresh timeout passes. A load success is kept as a
 * timestamp in lastAdReceived and counts as delivered once lastAdDelivered is advanced to it, so
 * an ad that arrives after a timeout is returned by the next request.
 */
package com.ixtenix.talkingfriends.ad;

import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexBannerView;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Banner provider that loads ads through the WelreNex view on the UI thread and blocks the calling
 * thread until the SDK reports a result or a timeout passes.
 */
public class WelreNexAdProvider extends AdProviderBase<WelreNexAdProvider.GridParams> implements AdEventsListener {

    private static final String TAG = "WelreNexBannerProvider";
    private WelreNexBannerView adView;

    private ReentrantLock adReceivedLock;
    private Condition adReceivedCond;
    /**
     * The two timestamps differ only while a loaded ad is still waiting to be handed out by
     * requestFreshAd.
     */
    private long lastAdDelivered;
    private long lastAdReceived;

    public WelreNexAdProvider(AdManager adManager, int priority) {
        super(adManager, priority);
        name = "welrenex";
    }

    @Override
    public void setup() {
        if (adView != null) {
            super.setup();
            return;
        }

        // TextUtils.isEmpty treats both a null and an empty placement as missing, and the test ID
        // is not checked here.
        if (TextUtils.isEmpty(getId(false))) {
            throw new MissingAdProviderIdException(this);
        }

        // The lock and condition are created only here, so setup must complete before
        // requestFreshAd or the SDK callbacks run.
        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();

        // Locking before posting means the runnable's signal can only happen after await has
        // released the lock, so the wakeup is not lost.
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    adView = new WelreNexBannerView(adManager.getActivity());

                    RelativeLayout topLevel = createTopLevel(adView);
                    topLevel.addView(adView);

                    setupLayout(topLevel);

                    adView.onAttached(adManager.getActivity());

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

    @Override
    protected View getAdView() {
        return (View) adView.getParent();
    }

    @Override
    public boolean requestFreshAd() {
        Logger.debug(TAG, "");

        // A late ad from a request that timed out is delivered here without a new load.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            return true;
        }

        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In test mode the fixed test banner ID replaces the configured placement.
                    adView.loadAd(getId(adManager.runAdsInTestMode()), 0, WelreNexAdProvider.this);
                }
            });
            boolean got = adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS);
            if (!got) {
                failReason = "fail-timeout";
                return false;
            }
            // A success callback leaves the timestamps unequal, so the recursive call reenters the
            // reentrant lock and returns true from its first branch. After adFailedToLoad the
            // timestamps match, and false is returned with failReason set.
            if (lastAdDelivered != lastAdReceived) {
                return requestFreshAd();
            }
            return false;
        } catch (InterruptedException e) {
            return false;
        } finally {
            adReceivedLock.unlock();
        }
    }

    private String getId(boolean isTest) {
        return isTest ? AdParams.WelreNex.testBannerID : getGridParams().placement;
    }

    @Override
    public void adLoaded() {
        Logger.debug(TAG, "onAdLoaded");

        adReceivedLock.lock();
        try {
            // The timestamp is recorded under the lock before signaling, so the woken requester
            // sees it.
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void adImpression() {
        Logger.debug(TAG, "onImpression");
    }

    @Override
    public void adFailedToLoad() {
        Logger.debug(TAG, "adFailedToLoad");
        // Every failure is reported as no fill, because this callback carries no status.
        failReason = "fail-nofill";

        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void videoStarted() {
        Logger.debug(TAG, "videoStarted");
    }

    @Override
    public void videoCompleted(boolean completed) {
        Logger.debug(TAG, "videoCompleted: " + completed);
    }

    @Override
    public void adDismissed() {
        Logger.debug(TAG, "adDismissed");
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

        /**
         * This defaults to the production banner ID, and the grid configuration can replace it.
         */
        public String placement = AdParams.WelreNex.bannerID;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public int getFingerPrint() {
        return 31;
    }
}
