package com.cybeto.sdk.common;

/**
 * The advertiser's reward strategy is not one the publisher supports.
 */
public class ClaimRewardStrategyMismatchException extends ClaimRewardException {

    /**
     * The reward is passed on as given to getReward.
     */
    public ClaimRewardStrategyMismatchException(String message, Reward reward) {
        super(message, reward);
    }
}
