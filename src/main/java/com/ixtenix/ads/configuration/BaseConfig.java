package com.ixtenix.ads.configuration;

import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * The grid's settings that every ad format reads; each format's config adds its provider list.
 */
public class BaseConfig implements NonObfuscatable {

    /** The device's IP address as the backend saw it. */
    public String ip;

    /** The device's country as the backend saw it. */
    public String clientCountryCode = "";

    /** How long a load waits for its ad, in milliseconds. */
    public static final long AD_REFRESH_TIMEOUT = 10000;

    /** How long an S2S load waits for its template, in seconds. */
    public long adLoadTimeout = 10;

    /** COPPA-compliant ads (the S2S templates read it). */
    public boolean cmads;

    /**
     * Starts as a fresh block, so every per-format load timeout defaults to 10 seconds.
     */
    public Ad ad = new Ad();

    /** The grid's "ad" block: load timeouts in seconds, per format. */
    public static class Ad implements NonObfuscatable {
        public long bannerLoadTimeoutSeconds = 10;
        public long interstitialLoadTimeoutSeconds = 10;
        public long rewardedClipLoadTimeoutSeconds = 10;
        public long gameWallLoadTimeoutSeconds = 10;
        public long bannerLoadTimeSecond = 10;
        /** The Dralatec tracker's app id: tracking is on while the grid names one. */
        public String dralatecTrackingAppId;
        /** S2S template downloads: the base URLs, and how long a connection may take. */
        public java.util.List<String> s2sTemplateURLs = new java.util.ArrayList<>();
        /**
         * In milliseconds, unlike the second-based timeouts above: 10000 is 10 seconds.
         */
        public long connectionEstablishedTimeoutMilliseconds = 10000;
    }
}
