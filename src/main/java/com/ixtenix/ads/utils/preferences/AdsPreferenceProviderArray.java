package com.ixtenix.ads.utils.preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The providers offered in one format's picker: their names shown and the grid entries stored.
 */
class AdsPreferenceProviderArray {

    private final List<AdsPreferenceProviderItem> items = new ArrayList<>();

    void add(AdsPreferenceProviderItem item) {
        items.add(item);
    }

    /**
     * Sort before reading either array, since the two must share one order.
     */
    void sort() {
        AdsPreferenceProviderItem.sortArray(items);
    }

    /**
     * Names and payloads share indexes: entry i of each is the same provider.
     */
    String[] getNames() {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).getProviderName();
        }
        return names;
    }

    String[] getPayloads() {
        String[] payloads = new String[items.size()];
        for (int i = 0; i < payloads.length; i++) {
            payloads[i] = items.get(i).getProviderPayload();
        }
        return payloads;
    }

    /** The item with that backend id ("Grid defined" for the grid's order), or null. */
    AdsPreferenceProviderItem getItemByName(String name) {
        for (AdsPreferenceProviderItem item : items) {
            // The first match wins when names repeat.
            if (item.providerName.equals(name)) {
                return item;
            }
        }
        return null;
    }
}
