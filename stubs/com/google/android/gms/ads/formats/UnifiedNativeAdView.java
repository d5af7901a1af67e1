package com.google.android.gms.ads.formats;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' native ad view (not the real SDK): a tap on the registered call
 * to action view is the ad's click.
 */
public class UnifiedNativeAdView extends NativeAdView {

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        mNativeAd = nativeAd;
    }
}
