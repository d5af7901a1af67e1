/*
 * Stand-in for ExoPlayer (track selector). The player is not rebuilt: see SimpleExoPlayer.
 */
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
