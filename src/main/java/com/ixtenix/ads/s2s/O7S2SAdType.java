package com.ixtenix.ads.s2s;

/**
 * The kinds of S2S ad; the number is the ad type drawn into the extended barcode.
 */
public enum O7S2SAdType {
    /**
     * These numbers are written into the barcode, so keep each one unique and unchanged.
     */
    BANNER(1),
    INTERSTITIAL(2),
    INTERSTITIAL_REWARDED(3),
    VIDEO_INTERSTITIAL(4),
    VIDEO_REWARDED(5);

    private final int s2sAdType;

    O7S2SAdType(int s2sAdType) {
        this.s2sAdType = s2sAdType;
    }

    public int getS2SAdType() {
        return s2sAdType;
    }
}
