package com.ixtenix.ads.interfaces;

/**
 * The ad formats, one manager each.
 */
public enum O7AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    FLOATER,
    NATIVE_AD,
    GAME_AD_INLINE_BANNER;

    /** The type's name as the ad fingerprint logs it. */
    public String getFingerprintType() {
        // Locale.US keeps the letters ASCII in any device locale, e.g. "native_ad".
        return name().toLowerCase(java.util.Locale.US);
    }
}
