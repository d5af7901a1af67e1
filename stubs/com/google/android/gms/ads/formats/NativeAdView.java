package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Part of the Google Mobile Ads stand-in (not the real SDK): what its native ad views share. A tap
 * on the registered call to action view is the ad's click.
 */
abstract class NativeAdView extends FrameLayout {

    NativeAd mNativeAd;

    NativeAdView(Context context) {
        super(context);
    }

    public void setMediaView(MediaView mediaView) {
    }

    public void setImageView(View view) {
    }

    public void setHeadlineView(View view) {
    }

    public void setIconView(View view) {
    }

    public void setCallToActionView(View view) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mNativeAd.click();
            }
        });
    }
}
