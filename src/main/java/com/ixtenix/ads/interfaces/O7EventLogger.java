package com.ixtenix.ads.interfaces;

import com.ixtenix.ads.events.enums.O7EventType;

/**
 * Where the ad events go: the type, whether the user caused it, and name/value pairs.
 */
public interface O7EventLogger {

    /**
     * The pairs are flattened: name, value, name, value.
     */
    void logEvent(O7EventType type, boolean userBehaviour, String... aditionalData);
}
