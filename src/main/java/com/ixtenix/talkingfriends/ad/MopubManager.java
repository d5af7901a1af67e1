package com.ixtenix.talkingfriends.ad;

/**
 * The MoPub rewarded video units of the older clips: general, over 13, and the first one.
 */
public enum MopubManager {
    /**
     * Reordering these changes their ordinal() values and the order of values().
     */
    MOPUB, MOPUB_13PLUS, MOPUB_FIRST
}
