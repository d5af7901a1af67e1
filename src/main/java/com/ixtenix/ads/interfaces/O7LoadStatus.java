package com.ixtenix.ads.interfaces;

/**
 * Why an ad failed to load.
 */
public enum O7LoadStatus {
    NO_FILL,
    TIMEOUT,
    ERROR,
    /**
     * Catch-all for causes that are not no fill, timeout or error.
     */
    OTHER
}
