package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' content ad view (not the real SDK): a tap on the registered call
 * to action view is the ad's click.
 */
public class NativeContentAdView extends NativeAdView {

    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setLogoView(View view) {
    }

    public void setNativeAd(NativeContentAd nativeAd) {
        mNativeAd = nativeAd;
    }
}
