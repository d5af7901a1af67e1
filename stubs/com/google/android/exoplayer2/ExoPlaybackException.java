/*
 * Stand-in for ExoPlayer (playback error). The player is not rebuilt: see SimpleExoPlayer.
 */
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
