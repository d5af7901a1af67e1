package com.ixtenix.ads.utils;

/**
 * Told when the advertising id info has been read.
 */
public interface O7AdInfoUpdatedCallback {

    /**
     * No status is passed; read the info from its source.
     */
    void statusUpdated();
}
