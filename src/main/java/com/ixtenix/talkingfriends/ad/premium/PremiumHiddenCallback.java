package com.ixtenix.talkingfriends.ad.premium;

/**
 * Hears a premium (floater) ad hidden.
 */
public interface PremiumHiddenCallback {
    /**
     * Takes no arguments, so the listener is not told which ad hid.
     */
    void premiumAdHidden();
}
