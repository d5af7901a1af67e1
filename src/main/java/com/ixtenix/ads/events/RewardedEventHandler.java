package com.ixtenix.ads.events;

import com.ixtenix.ads.interfaces.O7EventLogger;

/**
 * Logs the rewarded video adapters' steps as VIDEO_ events.
 */
public class RewardedEventHandler extends FormatEventHandler {

    public RewardedEventHandler(O7EventLogger eventLogger) {
        // VIDEO, not REWARDED: the prefix must match the O7EventType names.
        super(eventLogger, "VIDEO");
    }
}
