/*
 * Unlike InMobi's SDK, this interstitial ignores its context and placement id, fetches nothing and
 * shows no screen: show posts will-display, displayed and dismissed at once, even when not ready,
 * and never reports a display failure.
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Stand-in for InMobi's interstitial (not the real SDK): a load answers on the main looper with a
 * fill, or no-fill when a test sets {@link InMobiBanner#answerNoFill}; a show reports displayed,
 * then dismissed.
 */
public class InMobiInterstitial {

    public interface InterstitialAdListener2 {
        void onAdReceived(InMobiInterstitial ad);

        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdDismissed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onAdDisplayFailed(InMobiInterstitial ad);

        void onAdWillDisplay(InMobiInterstitial ad);

        void onUserLeftApplication(InMobiInterstitial ad);
    }

    private final InterstitialAdListener2 mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
        mListener = listener;
    }

    public void load() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (InMobiBanner.answerNoFill) {
                    mListener.onAdLoadFailed(InMobiInterstitial.this,
                            new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
                } else {
                    mReady = true;
                    mListener.onAdReceived(InMobiInterstitial.this);
                    mListener.onAdLoadSucceeded(InMobiInterstitial.this);
                }
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void show() {
        mReady = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAdWillDisplay(InMobiInterstitial.this);
                mListener.onAdDisplayed(InMobiInterstitial.this);
                mListener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }
}
