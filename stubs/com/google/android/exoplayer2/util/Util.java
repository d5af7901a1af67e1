/*
 * Stand-in for ExoPlayer (utilities). The player is not rebuilt: see SimpleExoPlayer.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public final class Util {
    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        // Leaves out the app and library versions that ExoPlayer's user agent carries.
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib";
    }
}
