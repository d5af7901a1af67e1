package com.ixtenix.ads.interfaces;

/**
 * Why a loaded ad failed to show.
 */
public enum O7ShowFailStatus {
    TIMEOUT,
    /**
     * Every show failure that is not a timeout.
     */
    OTHER
}
