package com.cybeto.sdk.common;

/**
 * The rewarding advertiser's app is not installed.
 */
public class ClaimRewardNotInstalledException extends ClaimRewardException {

    /**
     * The reward is passed on as given to getReward.
     */
    public ClaimRewardNotInstalledException(String message, Reward reward) {
        super(message, reward);
    }
}
