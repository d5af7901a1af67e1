package com.ixtenix.ads.events.enums;

/**
 * The parameter slots of an ad event, under the names the event tracker takes.
 */
public enum O7EventParamType {
    P1("p1"),
    P2("p2"),
    P3("p3"),
    P4("p4"),
    P5("p5"),
    DATA("data");

    private final String mName;

    O7EventParamType(String name) {
        mName = name;
    }

    /**
     * The tracker's key, e.g. "p1"; name() still gives "P1".
     */
    @Override
    public String toString() {
        return mName;
    }
}
