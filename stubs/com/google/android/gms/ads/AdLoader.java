/*
 * The builder fills one shared loader with its listeners, and each load answers after MobileAds'
 * delay: a unified native ad when a unified listener was set, otherwise an app install ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Stand-in for Google Mobile Ads' native ad loader (not the real SDK): a load answers on the main
 * looper with a new native ad of the ad unit (an app install ad to a loader for those), or no-fill.
 */
public class AdLoader {

    private final String mAdUnitId;
    private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mLoadedListener;
    private NativeAppInstallAd.OnAppInstallAdLoadedListener mAppInstallListener;
    private AdListener mAdListener;

    private AdLoader(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answerLoad(new Runnable() {
            @Override
            public void run() {
                if (mLoadedListener != null) {
                    mLoadedListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd(mAdUnitId, mAdListener));
                } else {
                    mAppInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd(mAdUnitId, mAdListener));
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public static class Builder {
        private final AdLoader mLoader;

        public Builder(Context context, String adUnitId) {
            mLoader = new AdLoader(adUnitId);
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            mLoader.mLoadedListener = listener;
            return this;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            mLoader.mAppInstallListener = listener;
            return this;
        }

        /**
         * Unlike the SDK, the content ad listener is dropped and never called.
         */
        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            mLoader.mAdListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return mLoader;
        }
    }
}
