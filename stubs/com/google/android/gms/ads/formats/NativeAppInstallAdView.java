package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' app install ad view (not the real SDK): a tap on the registered
 * call to action view is the ad's click.
 */
public class NativeAppInstallAdView extends FrameLayout {

    private NativeAppInstallAd mNativeAd;

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public void setMediaView(MediaView mediaView) {
    }

    public void setImageView(View view) {
    }

    public void setNativeAd(NativeAppInstallAd nativeAd) {
        mNativeAd = nativeAd;
    }

    public void setHeadlineView(View view) {
    }

    public void setIconView(View view) {
    }

    public void setCallToActionView(View view) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mNativeAd.performClick();
            }
        });
    }
}
