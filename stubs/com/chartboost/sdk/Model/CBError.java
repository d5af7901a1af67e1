package com.chartboost.sdk.Model;

/** Stand-in for the Chartboost SDK's error kinds (not the real SDK). */
public class CBError {

    /**
     * Only one impression error is defined here, while the real SDK defines many.
     */
    public enum CBImpressionError { NO_AD_FOUND }

    public enum CBClickError { }
}
