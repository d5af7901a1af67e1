package com.ixtenix.ads.barcode;

/**
 * The time an ad's fingerprint was taken, which the S2S ads pass to their templates.
 */
public class FingerprintPayload {

    public final long timestamp = System.currentTimeMillis();
}
