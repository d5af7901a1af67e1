package com.my.target.nativeads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.my.target.common.MyTargetPrivacy;
import com.my.target.common.models.ImageData;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.util.List;

/**
 * Stand-in for myTarget's native ad (not the real SDK): loads on the main looper; registering
 * its views reports it shown, and a tap on a clickable view is its click.
 */
public class NativeAd {

    public interface NativeAdListener {
        void onLoad(NativeAd ad);

        void onNoAd(String reason, NativeAd ad);

        void onClick(NativeAd ad);

        void onShow(NativeAd ad);

        void onVideoPlay(NativeAd ad);

        void onVideoPause(NativeAd ad);

        void onVideoComplete(NativeAd ad);
    }

    private final int mSlotId;
    private NativeAdListener mListener;
    private NativePromoBanner mBanner;
    private boolean mShown;

    public NativeAd(int slotId, Context context) {
        mSlotId = slotId;
    }

    public void setListener(NativeAdListener listener) {
        mListener = listener;
    }

    public void load() {
        MyTargetPrivacy.answerLoad(new Runnable() {
            @Override
            public void run() {
                mBanner = new NativePromoBanner(mSlotId);
                mListener.onLoad(NativeAd.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onNoAd("no fill", NativeAd.this);
            }
        });
    }

    public NativePromoBanner getBanner() {
        return mBanner;
    }

    /**
     * Unlike myTarget, which reports a show once the ad's view is visible on screen, this posts
     * onShow on the first registration regardless of visibility, and mShown is never reset.
     */
    public void registerView(View view, List<View> clickableViews) {
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onClick(NativeAd.this);
                }
            });
        }
        if (!mShown) {
            mShown = true;
            MyTargetPrivacy.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onShow(NativeAd.this);
                }
            });
        }
    }

    public static void loadImageToView(ImageData image, ImageView view) {
        view.setImageBitmap(image.getBitmap());
    }
}
