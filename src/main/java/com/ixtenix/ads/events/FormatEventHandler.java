package com.ixtenix.ads.events;

import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;

/**
 * The interstitial's events and parameters for another full format: each INTERSTITIAL_ event is
 * logged as the same step of this handler's format.
 */
abstract class FormatEventHandler extends NonRewardedEventHandler {

    private final String mFormat;

    FormatEventHandler(O7EventLogger eventLogger, String format) {
        super(eventLogger);
        mFormat = format;
    }

    @Override
    protected synchronized void logEvent(O7EventType type, boolean userBehaviour, O7EventParams aditionalData, O7EventLogger eventLogger) {
        // E.g. INTERSTITIAL_CLICKED becomes BANNER_CLICKED. valueOf throws
        // IllegalArgumentException when the renamed constant does not exist; a type without the
        // INTERSTITIAL_ prefix keeps its name.
        O7EventType formatType = O7EventType.valueOf(type.name().replace("INTERSTITIAL_", mFormat + "_"));
        super.logEvent(formatType, userBehaviour, aditionalData, eventLogger);
    }
}
