package com.mopub.common;

/**
 * Stand-in for MoPub's reward of a completed rewarded video (not the real SDK).
 */
public class MoPubReward {

    /** A reward is handed on only for a video watched to the end. */
    public boolean isSuccessful() {
        // Always true here; the real reward reports whether the reward was earned.
        return true;
    }
}
