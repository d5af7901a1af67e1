package com.mintegral.msdk.out;

/**
 * Stand-in for the Mintegral SDK's interstitial listener (not the real SDK).
 */
public interface InterstitialListener {
    void onInterstitialLoadSuccess();

    void onInterstitialLoadFail(String message);

    void onInterstitialShowSuccess();

    void onInterstitialShowFail(String message);

    void onInterstitialClosed();

    void onInterstitialAdClick();
}
