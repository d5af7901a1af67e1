/*
 * Context and properties are ignored, no ad appears, and show reports success then close even
 * without a filled preload.
 */
package com.mintegral.msdk.out;

import android.content.Context;

import com.mintegral.msdk.MIntegralSDK;

import java.util.Map;

/**
 * Stand-in for the Mintegral SDK's interstitial (not the real SDK): loads on the main looper;
 * a show reports shown, then closed.
 */
public class MTGInterstitialHandler {

    private InterstitialListener mListener;

    public MTGInterstitialHandler(Context context, Map<String, Object> properties) {
    }

    public void setInterstitialListener(InterstitialListener listener) {
        mListener = listener;
    }

    public void preload() {
        MIntegralSDK.answerLoad(new Runnable() {
            @Override
            public void run() {
                mListener.onInterstitialLoadSuccess();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onInterstitialLoadFail("no fill");
            }
        });
    }

    public void show() {
        MIntegralSDK.post(new Runnable() {
            @Override
            public void run() {
                mListener.onInterstitialShowSuccess();
                mListener.onInterstitialClosed();
            }
        });
    }
}
