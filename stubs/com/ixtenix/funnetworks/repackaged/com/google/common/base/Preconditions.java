package com.ixtenix.funnetworks.repackaged.com.google.common.base;

/**
 * Stand-in for the repackaged copy of Guava's Preconditions that the SDK ships: hands on to Guava.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        return com.google.common.base.Preconditions.checkNotNull(reference, errorMessage);
    }
}
