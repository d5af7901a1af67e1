package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' video controller (not the real SDK): the stand-in's ads have
 * no video.
 */
public class VideoController {

    public boolean hasVideoContent() {
        return false;
    }
}
