package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' content ad view (not the real SDK): a plain view.
 */
public class NativeContentAdView extends FrameLayout {

    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setImageView(View view) {
    }

    public void setHeadlineView(View view) {
    }

    public void setLogoView(View view) {
    }

    public void setCallToActionView(View view) {
    }

    public void setNativeAd(NativeContentAd nativeAd) {
    }
}
