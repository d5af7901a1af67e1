package com.cybeto.sdk.adunit;

/**
 * The video player as the ad unit's activity drives it; progress is in percent of the video.
 */
public interface VideoPlayerInterface {

    void onResume();

    void onPause();

    void onDestroy();

    void stopVideo();

    void replayVideo();

    /**
     * Switches the sound on or off; returns whether it is on now.
     */
    boolean toggleSound(boolean forceMute);

    /**
     * Ranges from 0 to 100. The player gives 0 before preparation and 100 once finished.
     */
    int getProgress();

    boolean isFinishedPlaying();
}
