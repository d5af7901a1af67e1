package com.ironsource.mediationsdk.logger;

/** Stand-in for the ironSource SDK's error (not the real SDK). */
public class IronSourceError {

    private final int mErrorCode;

    public IronSourceError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

}
