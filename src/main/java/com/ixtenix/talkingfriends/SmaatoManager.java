package com.ixtenix.talkingfriends;

/**
 * The Smaato ad slots of the older interstitials and clips: general, over 13, and a second one.
 */
public enum SmaatoManager {
    /**
     * The declaration order fixes ordinal(): SMAATO 0, SMAATO_13PLUS 1, SMAATO_2ND 2.
     */
    SMAATO, SMAATO_13PLUS, SMAATO_2ND
}
