package com.mopub.common;

/**
 * Stand-in for MoPub's reward of a completed rewarded video (not the real SDK).
 */
public class MoPubReward {
}
