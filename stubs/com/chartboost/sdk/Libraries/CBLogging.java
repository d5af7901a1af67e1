package com.chartboost.sdk.Libraries;

/** Stand-in for the Chartboost SDK's logging levels (not the real SDK). */
public class CBLogging {

    public enum Level { INTEGRATION, ALL }
}
