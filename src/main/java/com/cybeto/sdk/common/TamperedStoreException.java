package com.cybeto.sdk.common;

/**
 * Thrown when a stored state value no longer matches its hash.
 */
public class TamperedStoreException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it. The message is always the same.
     */
    public TamperedStoreException() {
        super("Store was tampered with");
    }
}
