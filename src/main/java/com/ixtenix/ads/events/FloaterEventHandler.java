package com.ixtenix.ads.events;

import com.ixtenix.ads.interfaces.O7EventLogger;

/**
 * Logs the floater adapters' steps as FLOATER_ events.
 */
public class FloaterEventHandler extends FormatEventHandler {

    public FloaterEventHandler(O7EventLogger eventLogger) {
        // Every INTERSTITIAL_ step needs a FLOATER_ twin, or logging it throws.
        super(eventLogger, "FLOATER");
    }
}
