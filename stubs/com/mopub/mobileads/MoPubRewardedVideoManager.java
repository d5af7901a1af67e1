package com.mopub.mobileads;

import android.location.Location;

/**
 * Stand-in for MoPub's rewarded video manager (not the real SDK): only its request parameters.
 */
public class MoPubRewardedVideoManager {

    public static class RequestParameters {
        public final String keywords;

        public RequestParameters(String keywords, Location location) {
            this.keywords = keywords;
        }
    }
}
