package com.google.android.gms.ads.formats;

/**
 * Stand-in for Google Mobile Ads' native ad options (not the real SDK): none are kept.
 */
public class NativeAdOptions {

    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
