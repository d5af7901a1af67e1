package com.mopub.mobileads;

/**
 * Stand-in for MoPub's load error codes (not the real SDK).
 */
public enum MoPubErrorCode {
    NO_FILL
}
