package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;

/**
 * Stand-in for Google Mobile Ads' native ad base (not the real SDK): its image asset, and what the
 * stand-in's native ads share: a plain ad of its ad unit whose click reaches the loader's listener
 * (clicked, then opened) until the ad is destroyed.
 */
public abstract class NativeAd {

    public static class Image {
        private final Drawable mDrawable;

        public Image(Drawable drawable) {
            mDrawable = drawable;
        }

        public Drawable getDrawable() {
            return mDrawable;
        }
    }

    private final String mAdUnitId;
    private final AdListener mAdListener;
    private boolean mDestroyed;

    NativeAd(String adUnitId, AdListener adListener) {
        mAdUnitId = adUnitId;
        mAdListener = adListener;
    }

    /**
     * The body names the ad unit; a real ad gives the advertiser's text.
     */
    public String getBody() {
        return "Ad unit " + mAdUnitId;
    }

    void click() {
        if (!mDestroyed) {
            MobileAds.post(new Runnable() {
                @Override
                public void run() {
                    mAdListener.onAdClicked();
                    mAdListener.onAdOpened();
                }
            });
        }
    }

    public void destroy() {
        mDestroyed = true;
    }
}
