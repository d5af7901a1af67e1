package com.unity3d.ads;

import android.app.Activity;

/**
 * Stand-in for the Unity Ads SDK (not the real SDK): nothing is shown through it here, so the
 * init keeps nothing.
 */
public class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INTERNAL_ERROR }

    /**
     * No listener call ever comes from this stub; Unity Ads reports onUnityAdsReady once a
     * placement is ready.
     */
    public static void initialize(Activity activity, String id, IUnityAdsListener unityAdsListener, boolean test) {
    }
}
