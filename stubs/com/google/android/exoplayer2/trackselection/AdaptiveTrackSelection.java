/*
 * Stand-in for ExoPlayer (adaptive track selection). The player is not rebuilt: see SimpleExoPlayer.
 */
package com.google.android.exoplayer2.trackselection;

public class AdaptiveTrackSelection {
    public static final class Factory implements TrackSelection.Factory {
        /** The bandwidth meter is not used: the stand-in plays local media only. */
        public Factory(Object bandwidthMeter) {
        }
    }
}
