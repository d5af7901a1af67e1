package com.ixtenix.talkingfriends.ad;

/**
 * An ad provider of the waterfall, as the UCB ordering sees it.
 */
public interface AdProvider {
    String getName();

    /**
     * Holds the counts and score that place this provider; compareScoreTo on it orders higher
     * scores first.
     */
    AdProviderUCB getAdProviderUCB();
}
