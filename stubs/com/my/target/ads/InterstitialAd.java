package com.my.target.ads;

import android.content.Context;

import com.my.target.common.MyTargetPrivacy;

/**
 * Stand-in for myTarget's full-screen ad (not the real SDK): loads on the main looper; a show
 * reports displayed, the video completed, then dismissed.
 */
public class InterstitialAd {

    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);

        void onNoAd(String reason, InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);

        void onDisplay(InterstitialAd ad);
    }

    private InterstitialAdListener mListener;

    public InterstitialAd(int slotId, Context context) {
    }

    public void setListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        MyTargetPrivacy.answerLoad(new Runnable() {
            @Override
            public void run() {
                mListener.onLoad(InterstitialAd.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onNoAd("no fill", InterstitialAd.this);
            }
        });
    }

    /**
     * Displays nothing, unlike myTarget, which shows a full-screen ad until the user closes it;
     * here display, video completed and dismiss follow at once.
     */
    public void show() {
        MyTargetPrivacy.post(new Runnable() {
            @Override
            public void run() {
                mListener.onDisplay(InterstitialAd.this);
                mListener.onVideoCompleted(InterstitialAd.this);
                mListener.onDismiss(InterstitialAd.this);
            }
        });
    }
}
