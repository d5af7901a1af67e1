/*
 * Holds one shared Unity Ads setup and routes its callbacks to a rewarded or a non-rewarded
 * listener. init registers the internal router with the SDK, and the adapters install their own
 * listeners through the setters. Until they do, the default listeners ignore every event. The
 * router tells the kinds apart by whether the placement string is one of the rewarded map's
 * values. The same maps also translate an adapter's name into its placement.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;

import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;
import java.util.TreeMap;

class ApplifierManager {
    private static final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(ApplifierManager.class);

    private static final ApplifierManager INSTANCE = new ApplifierManager();
    /**
     * Static, so only one non-rewarded and one rewarded listener exist at a time; each setter call
     * replaces the previous one.
     */
    private static IUnityAdsListener interstitialListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String s) {
        }

        @Override
        public void onUnityAdsStart(String s) {
        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
        }
    };
    private static IUnityAdsListener clipListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String s) {
        }

        @Override
        public void onUnityAdsStart(String s) {
        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
        }
    };
    /**
     * The case-insensitive order applies to keys only: adapter names match in any case, while
     * placement values are compared exactly.
     */
    private final Map<String, String> mNonRewardedPlacementsMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> mRewardedPlacementsMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private final IUnityAdsListener applifierListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String placement) {

            if (isRewardedVideo(placement)) {
                clipListener.onUnityAdsReady(placement);
            } else {
                interstitialListener.onUnityAdsReady(placement);
            }
        }

        @Override
        public void onUnityAdsStart(String placement) {

            if (isRewardedVideo(placement)) {
                clipListener.onUnityAdsStart(placement);
            } else {
                interstitialListener.onUnityAdsStart(placement);
            }
        }

        @Override
        public void onUnityAdsFinish(String placement, UnityAds.FinishState result) {
            if (isRewardedVideo(placement)) {
                clipListener.onUnityAdsFinish(placement, result);
            } else {
                interstitialListener.onUnityAdsFinish(placement, result);
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            // Errors carry no placement to route by, so they are only logged and reach neither
            // listener.
            mLogger.error("Error: " + error + " msg: " + message);
        }

        public boolean isRewardedVideo(String placement) {
            // Any placement that is not among the rewarded values, including unknown ones, goes to
            // the non-rewarded listener.
            return mRewardedPlacementsMap.containsValue(placement);
        }
    };

    private ApplifierManager() {
        mNonRewardedPlacementsMap.put("applifier", "defaultVideoAndPictureZone");
        mNonRewardedPlacementsMap.put("applifier-2nd", "defaultVideoAndPictureZone2nd");

        mRewardedPlacementsMap.put("ApplifierClips", "rewardedVideoZone");
        mRewardedPlacementsMap.put("ApplifierClips-2nd", "rewardedVideoZone2nd");
    }

    /**
     * The instance is created when the class loads, so this only returns it.
     */
    static synchronized ApplifierManager getInstance() {
        return INSTANCE;
    }

    void init(Adapter adapter, String gameId, Activity activity) {
        // The adapter's test mode is passed to the SDK. The router is the listener registered
        // here, so later listener changes need no new init.
        UnityAds.initialize(activity, gameId, applifierListener, adapter.isTestMode());
    }

    synchronized void setNonRewardedListener(IUnityAdsListener listener) {
        interstitialListener = listener;
    }

    synchronized void setRewardedListener(IUnityAdsListener listener) {
        clipListener = listener;

    }

    String getRewardedPlacement(Adapter adapter) {
        // Returns null when the adapter's name is not one of the two rewarded keys; the
        // non-rewarded lookup below behaves the same way for its two keys.
        return mRewardedPlacementsMap.get(adapter.getName());
    }

    String getNonRewardedPlacement(Adapter adapter) {
        return mNonRewardedPlacementsMap.get(adapter.getName());
    }
}
