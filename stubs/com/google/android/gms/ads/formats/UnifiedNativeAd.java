package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;

/**
 * Stand-in for Google Mobile Ads' native ad (not the real SDK): a plain ad of its ad unit with a
 * headline, body, call to action and a solid icon; a click reaches the loader's listener until
 * the ad is destroyed.
 */
public class UnifiedNativeAd extends NativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }

    private final String mAdUnitId;
    private final AdListener mAdListener;
    private boolean mDestroyed;

    public UnifiedNativeAd(String adUnitId, AdListener adListener) {
        mAdUnitId = adUnitId;
        mAdListener = adListener;
    }

    public String getHeadline() {
        return "Native ad";
    }

    public String getBody() {
        return "Ad unit " + mAdUnitId;
    }

    public String getCallToAction() {
        return "Open";
    }

    public Image getIcon() {
        return new Image(new ColorDrawable(Color.rgb(0, 120, 215)));
    }

    public void recordImpression(Bundle bundle) {
    }

    public void performClick(Bundle bundle) {
        if (!mDestroyed) {
            MobileAds.post(new Runnable() {
                @Override
                public void run() {
                    mAdListener.onAdClicked();
                }
            });
        }
    }

    public void destroy() {
        mDestroyed = true;
    }
}
