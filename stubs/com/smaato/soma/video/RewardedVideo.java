package com.smaato.soma.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;
import com.smaato.soma.internal.requests.settings.UserSettings;

/**
 * Stand-in for Smaato's rewarded video (not the real SDK): a load is answered through
 * {@link AdSettings#answerLoad}; a show reports will show, started, completed, then will close.
 */
public class RewardedVideo {

    private final AdSettings mAdSettings = new AdSettings();
    private final UserSettings mUserSettings = new UserSettings();
    private RewardedVideoListener mListener;

    public RewardedVideo(Activity activity) {
    }

    public void setRewardedVideoListener(RewardedVideoListener listener) {
        mListener = listener;
    }

    public AdSettings getAdSettings() {
        return mAdSettings;
    }

    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    public void asyncLoadNewBanner() {
        mAdSettings.answerLoad(mUserSettings, new Runnable() {
            @Override
            public void run() {
                mListener.onReadyToShow();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onFailedToLoadAd();
            }
        });
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onWillShow();
                mListener.onRewardedVideoStarted();
                mListener.onRewardedVideoCompleted();
                mListener.onWillClose();
            }
        });
    }
}
