package com.smaato.soma;

/**
 * Stand-in for Smaato's banner downloader (not the real SDK).
 */
public interface AdDownloaderInterface {
}
