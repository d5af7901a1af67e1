package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Mobile Ads' app install native ad (not the real SDK): a plain ad of its ad
 * unit with a headline, body, call to action, a solid icon and image and no video.
 */
public class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public NativeAppInstallAd(String adUnitId, AdListener adListener) {
        super(adUnitId, adListener);
    }

    public Image getIcon() {
        return new Image(new ColorDrawable(Color.rgb(52, 168, 83)));
    }

    public String getHeadline() {
        // Fixed text here; the SDK returns the ad's own headline.
        return "App install ad";
    }

    public String getCallToAction() {
        return "Install";
    }

    public VideoController getVideoController() {
        return new VideoController();
    }

    public List<Image> getImages() {
        return Collections.singletonList(new Image(new ColorDrawable(Color.rgb(66, 133, 244))));
    }
}
