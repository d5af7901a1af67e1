package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads' reward (not the real SDK).
 */
public class RewardItem {
}
