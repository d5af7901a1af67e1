/*
 * Stand-in for ExoPlayer (PlaybackParameters). The player is not rebuilt: see SimpleExoPlayer.
 */
package com.google.android.exoplayer2;

public class PlaybackParameters {
}
