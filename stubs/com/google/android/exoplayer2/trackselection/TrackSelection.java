/*
 * Stand-in for ExoPlayer (track selection). The player is not rebuilt: see SimpleExoPlayer.
 */
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
