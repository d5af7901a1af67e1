package com.ixtenix.talkingfriends.billing;

import java.util.HashSet;
import java.util.Set;

public class PurchaseUtil {
    /** The consumable products of the store's catalogue, filled by the PurchaseManager. */
    static final Set<String> consumables = new HashSet<String>();

    public static boolean isConsumable(String productId) {
        // False for non-consumables, and for every id before a PurchaseManager is built.
        return consumables.contains(productId);
    }
}
