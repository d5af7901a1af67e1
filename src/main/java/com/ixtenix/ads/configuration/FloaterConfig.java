package com.ixtenix.ads.configuration;

/**
 * Floater settings.
 */
public class FloaterConfig extends BaseConfig {

    /** Seconds between shown floaters; below 0, floaters don't load. */
    public long adRichMediaTimespan = -1;
}
