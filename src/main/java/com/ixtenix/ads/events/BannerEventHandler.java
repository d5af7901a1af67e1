package com.ixtenix.ads.events;

import com.ixtenix.ads.interfaces.O7EventLogger;

/**
 * Logs the banner adapters' steps as BANNER_ events.
 */
public class BannerEventHandler extends FormatEventHandler {

    public BannerEventHandler(O7EventLogger eventLogger) {
        // Must match the O7EventType prefix, or valueOf throws for each event.
        super(eventLogger, "BANNER");
    }
}
