package com.inmobi.ads;

/**
 * Stand-in for InMobi's ad request status (not the real SDK): why a load failed.
 */
public class InMobiAdRequestStatus {

    public enum StatusCode {
        NO_FILL
    }

    private final StatusCode mStatusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        mStatusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return mStatusCode;
    }
}
