package com.ixtenix.ads.barcode;

import java.util.Random;

/**
 * The time an ad's fingerprint was taken and a random byte, which the S2S ads pass to their
 * templates and draw into the extended barcode.
 */
public class FingerprintPayload {

    /**
     * Wall-clock milliseconds when the payload was created.
     */
    public final long timestamp = System.currentTimeMillis();

    /**
     * 0 to 255 inclusive, from a new Random for each instance.
     */
    public final int payload = new Random().nextInt(256);
}
