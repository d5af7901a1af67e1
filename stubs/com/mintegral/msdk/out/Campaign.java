package com.mintegral.msdk.out;

/**
 * Stand-in for the Mintegral SDK's native campaign (not the real SDK): a plain ad of its unit,
 * with no icon to download.
 */
public class Campaign {

    private final String mUnitId;

    public Campaign(String unitId) {
        mUnitId = unitId;
    }

    public String getIconUrl() {
        return "";
    }

    public String getAppName() {
        return "Native ad";
    }

    public String getAdCall() {
        return "Install";
    }

    public String getAppDesc() {
        return "Unit " + mUnitId;
    }
}
