/*
 * Fakes Chartboost's cache-and-show cycle through the last delegate set, 100 ms after each call on
 * the main looper. Unlike the real SDK, which loads ads over the network and waits for the user to
 * close them, a show here runs display, dismiss and close all at once.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost SDK (not the real SDK): keeps what the app sets (consent, app id,
 * delegate); a cache the delegate lets request answers it on the main looper, filled unless a
 * test sets {@link #answerNoFill}; a show the delegate lets display reports displayed, then
 * dismissed and closed (completed before that for a rewarded video).
 */
public class Chartboost {

    public enum CBPIDataUseConsent { NO_BEHAVIORAL }

    /** Set by a test so that every cache answers no ad found. */
    public static boolean answerNoFill;

    public static CBPIDataUseConsent consent;
    public static String appId;

    private static ChartboostDelegate sDelegate;
    private static final Set<String> sInterstitials = new HashSet<>();
    private static final Set<String> sRewardedVideos = new HashSet<>();

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent dataUseConsent) {
        consent = dataUseConsent;
    }

    public static void startWithAppId(Activity activity, String id, String signature) {
        appId = id;
    }

    /**
     * The logging level, UI hiding, onCreate and onStart do nothing here, unlike the real SDK.
     */
    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setShouldHideSystemUI(boolean hide) {
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void cacheInterstitial(final String location) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!sDelegate.shouldRequestInterstitial(location)) {
                    return;
                }
                if (answerNoFill) {
                    sDelegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
                } else {
                    sInterstitials.add(location);
                    sDelegate.didCacheInterstitial(location);
                }
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return sInterstitials.contains(location);
    }

    public static void showInterstitial(final String location) {
        sInterstitials.remove(location);
        post(new Runnable() {
            @Override
            public void run() {
                if (!sDelegate.shouldDisplayInterstitial(location)) {
                    return;
                }
                sDelegate.didDisplayInterstitial(location);
                sDelegate.didDismissInterstitial(location);
                sDelegate.didCloseInterstitial(location);
            }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        post(new Runnable() {
            @Override
            public void run() {
                if (answerNoFill) {
                    sDelegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
                } else {
                    sRewardedVideos.add(location);
                    sDelegate.didCacheRewardedVideo(location);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String location) {
        return sRewardedVideos.contains(location);
    }

    public static void showRewardedVideo(final String location) {
        sRewardedVideos.remove(location);
        post(new Runnable() {
            @Override
            public void run() {
                if (!sDelegate.shouldDisplayRewardedVideo(location)) {
                    return;
                }
                sDelegate.didDisplayRewardedVideo(location);
                sDelegate.didCompleteRewardedVideo(location, 1);
                sDelegate.didDismissRewardedVideo(location);
                sDelegate.didCloseRewardedVideo(location);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 100);
    }
}
