package com.ixtenix.ads.selectors;

/**
 * Why the waterfall did not ask an adapter for an ad; the text is the event's reason parameter.
 */
public enum AdapterSkipReason {
    PASSED("passed"),
    NO_PLACEMENT_FAIL("no-placement"),
    PROVIDER_AGE_GATE_FAIL("provider-age-limit"),
    DEBUG_FAIL("debug"),
    AGE_GATE_FAILED("age-gate-failed"),
    AGE_GATE_FAILED_IN_OTHER_APPS("age-gate-failed-in-other-apps"),
    CONSENT_FAILED("consent-failed"),
    IBA_OPT_OUT_PHONE("iba-opt-out-phone"),
    IBA_OPT_OUT_SETTINGS("iba-opt-out-settings"),
    SDK_MODE_FAIL("sdk-mode");

    /**
     * These strings are the values sent in events; changing one changes the events.
     */
    private final String mReason;

    AdapterSkipReason(String reason) {
        mReason = reason;
    }

    @Override
    public String toString() {
        // Returns the event's reason text, not the constant's name.
        return mReason;
    }
}
