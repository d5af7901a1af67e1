package com.ixtenix.ads.interfaces;

/**
 * What a format's manager tells the app.
 */
public interface O7AdCallbacks {

    void onAdLoadSuccess(O7AdInfo adInfo);

    void onAdLoadFail(O7AdType adType);

    void onAdShowSuccess(O7AdInfo adInfo);

    void onAdShowFail(O7AdType adType);

    /**
     * reward comes straight from the adapter's close report.
     */
    void onAdClosed(O7AdInfo adInfo, boolean reward);

    void onAdClicked(O7AdInfo adInfo);
}
