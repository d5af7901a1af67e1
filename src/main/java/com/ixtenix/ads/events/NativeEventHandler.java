package com.ixtenix.ads.events;

import com.ixtenix.ads.interfaces.O7EventLogger;

/**
 * Logs the native adapters' steps as NATIVE_ events.
 */
public class NativeEventHandler extends FormatEventHandler {

    public NativeEventHandler(O7EventLogger eventLogger) {
        // Every INTERSTITIAL_ step needs a NATIVE_ twin, or logging it throws.
        super(eventLogger, "NATIVE");
    }
}
