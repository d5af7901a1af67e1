/*
 * Stand-in for ExoPlayer (track selections). The player is not rebuilt: see SimpleExoPlayer.
 */
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
