package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;

/**
 * Stand-in for Google Mobile Ads' native ad (not the real SDK): a plain ad of its ad unit with a
 * headline, body, call to action and a solid icon.
 */
public class UnifiedNativeAd extends NativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }

    public UnifiedNativeAd(String adUnitId, AdListener adListener) {
        super(adUnitId, adListener);
    }

    public String getHeadline() {
        return "Native ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    public Image getIcon() {
        return new Image(new ColorDrawable(Color.rgb(0, 120, 215)));
    }

    /**
     * Empty here; the SDK reports the impression.
     */
    public void recordImpression(Bundle bundle) {
    }

    public void performClick(Bundle bundle) {
        click();
    }
}
