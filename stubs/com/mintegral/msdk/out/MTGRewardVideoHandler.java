package com.mintegral.msdk.out;

import android.app.Activity;

import com.mintegral.msdk.MIntegralSDK;

/**
 * Stand-in for the Mintegral SDK's reward video (not the real SDK): loads on the main looper;
 * a show reports shown, then closed with the reward.
 */
public class MTGRewardVideoHandler {

    private final String mUnitId;
    private RewardVideoListener mListener;
    private boolean mReady;

    public MTGRewardVideoHandler(Activity activity, String unitId) {
        mUnitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        mListener = listener;
    }

    public void load() {
        MIntegralSDK.answerLoad(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                mListener.onVideoLoadSuccess(mUnitId);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onVideoLoadFail("no fill");
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void show(String unitId) {
        mReady = false;
        MIntegralSDK.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAdShow();
                // Always rewarded here; the real video reports whether the user earned it.
                mListener.onAdClose(true, "reward", 1);
            }
        });
    }
}
