package com.ironsource.mediationsdk.logger;

/** Stand-in for the ironSource SDK's log tags (not the real SDK). */
public class IronSourceLogger {

    public enum IronSourceTag { API, ADAPTER_API }
}
