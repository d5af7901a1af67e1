package com.smaato.soma;

/**
 * Stand-in for Smaato's banner load callback (not the real SDK).
 */
public interface AdListenerInterface {
    void onReceiveAd(AdDownloaderInterface downloader, ReceivedBannerInterface banner);
}
