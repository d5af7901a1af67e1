/*
 * Stand-in for ExoPlayer (default track selector). The player is not rebuilt: see SimpleExoPlayer.
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
