/*
 * Stand-in for ExoPlayer (Timeline). The player is not rebuilt: see SimpleExoPlayer.
 */
package com.google.android.exoplayer2;

public class Timeline {
}
