package com.cybeto.sdk.publisher;

/**
 * An offer that could not be started: not allowed, not active, or its click not resolved.
 */
public class AppOfferStartException extends Exception {

    public final int errorCode;
    public final String reason;
    public final String clickUrl;

    /**
     * Without details the code is 0, and reason and clickUrl are null.
     */
    public AppOfferStartException(String message) {
        this(message, 0, null, null);
    }

    public AppOfferStartException(String message, int errorCode, String reason, String clickUrl) {
        super(message);
        this.errorCode = errorCode;
        this.reason = reason;
        this.clickUrl = clickUrl;
    }

}
