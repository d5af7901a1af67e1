package com.cybeto.sdk.advertiser;

/**
 * Thrown when a rewarded session is ended in a state that cannot end.
 */
public class RewardedSessionException extends Exception {

    /**
     * Carries a message only, with no cause attached.
     */
    public RewardedSessionException(String message) {
        super(message);
    }
}
