/*
 * Unlike the ironSource SDK, nothing here contacts a server: every answer is posted to the main
 * looper after 100 ms, onResume and onPause do nothing, and placement names are ignored; no
 * show-failed, clicked or availability-changed callback is ever made.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the ironSource SDK's demand-only API (not the real SDK): keeps the app key and the
 * consent it is given; an interstitial load answers on the main looper, and a rewarded video is
 * available shortly after the init for that unit; both fill unless a test sets
 * {@link #answerNoFill}. A show reports opened, shown (rewarded for a video) and closed.
 */
public class IronSource {

    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL }

    /** Set by a test so that loads fail with "no ads to show" and no video is available. */
    public static boolean answerNoFill;

    public static String appKey;
    public static Boolean consent;

    private static boolean sRewardedVideoLoaded;
    private static final Set<String> sInterstitials = new HashSet<>();
    private static ISDemandOnlyInterstitialListener sInterstitialListener;
    private static ISDemandOnlyRewardedVideoListener sRewardedVideoListener;
    private static LogListener sLogListener;

    public static void setConsent(boolean given) {
        consent = given;
    }

    public static void setLogListener(LogListener logListener) {
        sLogListener = logListener;
    }

    public static void initISDemandOnly(Activity activity, String key, final AD_UNIT... adUnits) {
        appKey = key;
        if (sLogListener != null) {
            sLogListener.onLog(IronSourceLogger.IronSourceTag.API, "initISDemandOnly " + key, 1);
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (AD_UNIT adUnit : adUnits) {
                    sRewardedVideoLoaded |= adUnit == AD_UNIT.REWARDED_VIDEO;
                }
            }
        });
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        sInterstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        sRewardedVideoListener = listener;
    }

    public static void loadISDemandOnlyInterstitial(final String instanceId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (answerNoFill) {
                    sInterstitialListener.onInterstitialAdLoadFailed(instanceId, new IronSourceError(509, "No ads to show"));
                } else {
                    sInterstitials.add(instanceId);
                    sInterstitialListener.onInterstitialAdReady(instanceId);
                }
            }
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return sInterstitials.contains(instanceId);
    }

    public static void showISDemandOnlyInterstitial(final String instanceId, String placementName) {
        sInterstitials.remove(instanceId);
        post(new Runnable() {
            @Override
            public void run() {
                sInterstitialListener.onInterstitialAdOpened(instanceId);
                sInterstitialListener.onInterstitialAdShowSucceeded(instanceId);
                sInterstitialListener.onInterstitialAdClosed(instanceId);
            }
        });
    }

    /**
     * Availability is one flag for all instances here, set once the init's post runs if the unit
     * list held REWARDED_VIDEO, and a show never clears it.
     */
    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return sRewardedVideoLoaded && !answerNoFill;
    }

    public static void showISDemandOnlyRewardedVideo(final String instanceId, String placementName) {
        post(new Runnable() {
            @Override
            public void run() {
                sRewardedVideoListener.onRewardedVideoAdOpened(instanceId);
                sRewardedVideoListener.onRewardedVideoAdRewarded(instanceId, new Placement());
                sRewardedVideoListener.onRewardedVideoAdClosed(instanceId);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 100);
    }
}
