package com.welrenex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the WelreNex SDK's interstitial (not the real SDK): a load answers on the main
 * looper with a fill, or no-fill when a test sets {@link WelreNexBannerView#answerNoFill}; a show
 * reports an impression, then dismissed.
 */
public class WelreNexInterstitialAdManager {

    private final AdEventsListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public WelreNexInterstitialAdManager(Context context, String placementId, AdEventsListener listener) {
        mListener = listener;
    }

    public void onAttached(Activity activity) {
    }

    public void onDetached() {
    }

    public void loadInterstitial() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (WelreNexBannerView.answerNoFill) {
                    mListener.adFailedToLoad();
                } else {
                    mListener.adLoaded();
                }
            }
        });
    }

    public void showInterstitial() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.adImpression();
                mListener.adDismissed();
            }
        });
    }
}
