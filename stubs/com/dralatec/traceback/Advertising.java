package com.dralatec.traceback;

/** Stand-in for the Dralatec tracker SDK's ad kinds. */
public class Advertising {

    public enum AdType {
        BANNER, INTERSTITIAL, REWARDED;

        public int getValue() {
            return ordinal();
        }
    }
}
