package com.ixtenix.ads.nativeads;

/**
 * How a game ad's fetch ended.
 */
public enum GameAdFetchResult {
    LOADED,
    NO_FILL,
    ERROR,
    TIME_OUT,
    /**
     * Any ending that none of the other four results covers.
     */
    OTHER
}
