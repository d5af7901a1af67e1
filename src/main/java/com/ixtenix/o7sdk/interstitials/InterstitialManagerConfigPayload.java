package com.ixtenix.o7sdk.interstitials;

import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * The grid's interstitial settings (ad.aC): the initial silence (seconds played since install, or
 * sessions), the transitions of the game that may show one, and per show the seconds to wait
 * before preloading (interstitialPreloadTimeouts) and before showing (interstitialTimeouts) the
 * next, the last entry repeating.
 */
public class InterstitialManagerConfigPayload implements NonObfuscatable {

    /**
     * Null when the grid sends no ad object; every field below falls back the same way: arrays to
     * null, ints to 0.
     */
    public Ad ad;

    public static class Ad implements NonObfuscatable {
        public AC aC;
    }

    public static class AC implements NonObfuscatable {
        public int interstitialInitialSilenceTime;
        public int interstitialInitialSilenceSessions;
        public ISTs[] transitions;
        /**
         * Kept as strings, not numbers, so whoever reads them has to parse them.
         */
        public String[] interstitialPreloadTimeouts;
        public String[] interstitialTimeouts;
    }

    /** A transition of the game, from one screen to another. */
    public static class ISTs implements NonObfuscatable {
        public String from;
        public String to;
    }
}
