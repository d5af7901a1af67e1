/*
 * Stand-in for ExoPlayer (source track groups). The player is not rebuilt: see SimpleExoPlayer.
 */
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
