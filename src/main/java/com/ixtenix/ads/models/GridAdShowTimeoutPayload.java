package com.ixtenix.ads.models;

import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * The grid's wait for an ad to appear after show, in seconds.
 */
public class GridAdShowTimeoutPayload implements NonObfuscatable {

    public Ad ad;

    public static class Ad implements NonObfuscatable {
        /**
         * The wait in whole seconds, as the grid gives it.
         */
        public int timeToWaitForAdToShowSeconds;
    }
}
