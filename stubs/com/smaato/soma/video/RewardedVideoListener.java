package com.smaato.soma.video;

/**
 * Stand-in for Smaato's rewarded video callbacks (not the real SDK).
 */
public interface RewardedVideoListener {
    void onRewardedVideoStarted();

    void onFirstQuartileCompleted();

    void onSecondQuartileCompleted();

    void onThirdQuartileCompleted();

    void onRewardedVideoCompleted();

    void onReadyToShow();

    void onWillShow();

    void onWillOpenLandingPage();

    void onWillClose();

    void onFailedToLoadAd();
}
