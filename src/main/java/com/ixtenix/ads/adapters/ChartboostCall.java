/*
 * Names two call slots, each carrying a fixed location label string read through getCbLocation.
 */
package com.ixtenix.ads.adapters;

/**
 * Chartboost API location.
 */
public enum ChartboostCall {

    FIRST_CALL("Game Screen"),
    SECOND_CALL("Settings");

    private final String cbLocation;

    ChartboostCall(String location) {
        cbLocation = location;
    }

    public String getCbLocation() {
        return cbLocation;
    }
}
