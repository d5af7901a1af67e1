package com.cybeto.sdk.common.communication;

import java.io.IOException;

/**
 * A request that failed or was answered with a status outside 2xx.
 */
public class Bee7HttpClientException extends IOException {

    private final int statusCode;

    /**
     * Extends IOException, so callers catching I/O failures also catch this.
     */
    public Bee7HttpClientException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
