package com.mopub.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for MoPub's SDK entry point (not the real SDK): records each ad request ("unit
 * keywords", " test" in test mode) in {@link #requests}; a rewarded video loads on the main looper
 * and fills, unless a test sets {@link #answerNoFill}; a show reports started, completed, closed.
 */
public class MoPub {

    /** Set by a test so that every interstitial and rewarded load answers no-fill. */
    public static boolean answerNoFill;

    /** The ad server's URL, where the banner view's creatives come from (the local server). */
    public static String adServerUrl;

    /** The requests the ad server got, oldest first. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static MoPubRewardedVideoListener sListener;
    private static final List<String> sLoaded = Collections.synchronizedList(new ArrayList<String>());

    /** Records the request and posts its answer: filled unless no-fill is set. */
    public static void answerLoad(String request, final Runnable filled, final Runnable noFill) {
        requests.add(request);
        new Handler(Looper.getMainLooper()).postDelayed(answerNoFill ? noFill : filled, MoPubView.LOAD_MILLIS);
    }

    /**
     * Does nothing here; the real MoPub SDK sets up its rewarded video manager with this activity.
     */
    public static void initializeRewardedVideo(Activity activity) {
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        sListener = listener;
    }

    public static void loadRewardedVideo(String adUnitId) {
        loadRewardedVideo(adUnitId, new MoPubRewardedVideoManager.RequestParameters("", null));
    }

    public static void loadRewardedVideo(final String adUnitId, MoPubRewardedVideoManager.RequestParameters parameters) {
        answerLoad(adUnitId + " " + parameters.keywords, new Runnable() {
            @Override
            public void run() {
                sLoaded.add(adUnitId);
                sListener.onRewardedVideoLoadSuccess(adUnitId);
            }
        }, new Runnable() {
            @Override
            public void run() {
                sListener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return sLoaded.contains(adUnitId);
    }

    public static void showRewardedVideo(final String adUnitId) {
        sLoaded.remove(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sListener.onRewardedVideoStarted(adUnitId);
                sListener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward());
                sListener.onRewardedVideoClosed(adUnitId);
            }
        });
    }
}
