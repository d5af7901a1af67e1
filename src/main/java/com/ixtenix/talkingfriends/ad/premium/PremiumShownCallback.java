package com.ixtenix.talkingfriends.ad.premium;

/**
 * Hears a premium (floater) ad shown at a position.
 */
public interface PremiumShownCallback {
    /**
     * position is where the ad was shown, as the caller names it.
     */
    void premiumAdShown(String position);
}
