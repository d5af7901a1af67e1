package com.smaato.soma.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;
import com.smaato.soma.internal.requests.settings.UserSettings;

/**
 * Stand-in for Smaato's interstitial (not the real SDK): a load is answered through
 * {@link AdSettings#answerLoad}; a show reports will show, then will close.
 */
public class Interstitial {

    private final AdSettings mAdSettings = new AdSettings();
    private final UserSettings mUserSettings = new UserSettings();
    private InterstitialAdListener mListener;
    private boolean mReady;

    public Interstitial(Activity activity) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public AdSettings getAdSettings() {
        return mAdSettings;
    }

    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    public void asyncLoadNewBanner() {
        mReady = false;
        mAdSettings.answerLoad(mUserSettings, new Runnable() {
            @Override
            public void run() {
                mReady = true;
                mListener.onReadyToShow();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onFailedToLoadAd();
            }
        });
    }

    public boolean isInterstitialReady() {
        return mReady;
    }

    /**
     * Displays nothing, unlike Smaato, which shows a full-screen ad until the user closes it; here
     * will show and will close follow at once.
     */
    public void show() {
        mReady = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onWillShow();
                mListener.onWillClose();
            }
        });
    }
}
