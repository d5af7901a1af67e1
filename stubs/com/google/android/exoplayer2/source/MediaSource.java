/*
 * Stand-in for ExoPlayer (media source). The player is not rebuilt: see SimpleExoPlayer.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /** Opens the media and returns its duration in milliseconds. */
    long load() throws IOException;
}
