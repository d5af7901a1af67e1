package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' banner sizes (not the real SDK): the stand-in's banners do not
 * depend on them.
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize();
    public static final AdSize LEADERBOARD = new AdSize();

    private AdSize() {
    }
}
