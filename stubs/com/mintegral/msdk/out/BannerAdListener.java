package com.mintegral.msdk.out;

/**
 * Stand-in for the Mintegral SDK's banner listener (not the real SDK).
 */
public interface BannerAdListener {
    void closeFullScreen();

    void onClick();

    void onCloseBanner();

    void onLeaveApp();

    void onLoadFailed(String errorMessage);

    void onLoadSuccessed();

    void onLogImpression();

    void showFullScreen();
}
