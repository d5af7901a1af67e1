/*
 * A filled load sets the flag that isLoaded reports, and each show clears it before posting its
 * callbacks.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' interstitial (not the real SDK): loads on the main looper,
 * and a show reports opened, then closed.
 */
public class InterstitialAd {

    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answerLoad(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                mAdListener.onAdLoaded();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                mAdListener.onAdOpened();
                mAdListener.onAdClosed();
            }
        });
    }
}
