package com.ixtenix.talkingfriends.ad.premium;

/**
 * Hears a premium (floater) ad's waterfall end without an ad.
 */
public interface PremiumLoadFailedCallback {
    /**
     * No cause or error code is passed to the listener.
     */
    void premiumLoadFailed();
}
