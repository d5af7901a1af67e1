package com.ixtenix.ads.barcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encodes the fields of an ad's extended barcode as bit lists, most significant bit first:
 * country (two letters, 5 bits each), frames (8), cache invalidation seconds (20), ad id (48),
 * version (8) and a flags field (7); 101 bits in all, as AdBarcodePainter draws them.
 */
public class AdBarcodeProcessor {

    public static List<List<Boolean>> getEncodedData(String countryCode, int frames, long cacheInvalidationSeconds,
                                                     long adId, int version, int flags) {
        // Null becomes empty, and missing letters are padded with 'A'.
        String country = countryCode == null ? "" : countryCode.toUpperCase();
        long letters = 0;
        for (int i = 0; i < 2; i++) {
            char c = i < country.length() ? country.charAt(i) : 'A';
            // Each letter becomes its place in the alphabet, A=1 to Z=26, and anything else 0.
            // Example: "si" gives S=19 and I=9, then 19<<5|9 = 617.
            letters = (letters << 5) | ((c >= 'A' && c <= 'Z') ? c - 'A' + 1 : 0);
        }
        return Arrays.asList(bits(letters, 10), bits(frames, 8), bits(cacheInvalidationSeconds, 20),
                bits(adId, 48), bits(version, 8), bits(flags, 7));
    }

    private static List<Boolean> bits(long value, int count) {
        List<Boolean> list = new ArrayList<>(count);
        for (int i = count - 1; i >= 0; i--) {
            // Only the low count bits are kept and higher bits are dropped, so a frames value of
            // 300 encodes as 44.
            list.add(((value >>> i) & 1L) == 1L);
        }
        return list;
    }
}
