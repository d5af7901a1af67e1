package com.ixtenix.ads.utils;

/**
 * Marks a class that works around a fault of an ad network or of the backend.
 */
public @interface Workaround {
}
