package com.google.android.gms.ads.formats;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' app install ad view (not the real SDK): a tap on the registered
 * call to action view is the ad's click.
 */
public class NativeAppInstallAdView extends NativeAdView {

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public void setNativeAd(NativeAppInstallAd nativeAd) {
        mNativeAd = nativeAd;
    }
}
