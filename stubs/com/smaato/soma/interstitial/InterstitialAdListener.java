package com.smaato.soma.interstitial;

/**
 * Stand-in for Smaato's interstitial callbacks (not the real SDK).
 */
public interface InterstitialAdListener {
    void onReadyToShow();

    void onWillShow();

    void onWillOpenLandingPage();

    void onWillClose();

    void onFailedToLoadAd();
}
