package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Stand-in for Google Mobile Ads' entry point (not the real SDK): ads load asynchronously on the
 * main looper, answering after {@link #LOAD_MILLIS}, and fill, unless a test sets
 * {@link #answerNoFill}.
 */
public class MobileAds {

    /** How long a load takes. */
    public static final long LOAD_MILLIS = 100;

    /** Set by a test so that every load answers no-fill. */
    public static boolean answerNoFill;

    private static RewardedVideoAd sRewardedVideoAd;

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (sRewardedVideoAd == null) {
            sRewardedVideoAd = new RewardedVideoAd();
        }
        return sRewardedVideoAd;
    }

    /** Posts the load's answer: filled unless no-fill is set. */
    public static void answerLoad(final Runnable filled, final Runnable noFill) {
        new Handler(Looper.getMainLooper()).postDelayed(answerNoFill ? noFill : filled, LOAD_MILLIS);
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
