package com.cybeto.sdk.common;

/**
 * A reward that could not be claimed, with the reward when it is known.
 */
public class ClaimRewardException extends Exception {

    private final Reward reward;

    /**
     * Without a reward, getReward returns null.
     */
    public ClaimRewardException(String message) {
        this(message, null);
    }

    public ClaimRewardException(String message, Reward reward) {
        super(message);
        this.reward = reward;
    }

    public Reward getReward() {
        return reward;
    }
}
