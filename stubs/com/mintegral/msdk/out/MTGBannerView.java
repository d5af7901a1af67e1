package com.mintegral.msdk.out;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.mintegral.msdk.MIntegralSDK;

/**
 * Stand-in for the Mintegral SDK's banner view (not the real SDK): a plain coloured view that
 * loads on the main looper.
 */
public class MTGBannerView extends FrameLayout {

    public String unitId;
    private BannerAdListener mListener;

    public MTGBannerView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 140, 0));
    }

    public void init(BannerSize size, String unitId) {
        this.unitId = unitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void load() {
        MIntegralSDK.answerLoad(new Runnable() {
            @Override
            public void run() {
                mListener.onLoadSuccessed();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onLoadFailed("no fill");
            }
        });
    }

    public void release() {
    }
}
