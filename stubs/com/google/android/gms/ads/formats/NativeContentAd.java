package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

import java.util.List;

/**
 * Stand-in for Google Mobile Ads' content native ad (not the real SDK): the stand-in's loader
 * answers with app install ads, so none is ever made.
 */
public abstract class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    NativeContentAd(String adUnitId, AdListener adListener) {
        super(adUnitId, adListener);
    }

    public abstract Image getLogo();

    public abstract String getHeadline();

    public abstract String getCallToAction();

    public abstract List<Image> getImages();
}
