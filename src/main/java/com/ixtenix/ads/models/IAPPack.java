package com.ixtenix.ads.models;

import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.List;

/**
 * An in-app purchase pack of the grid's "iapuPacks": its id and the items it gives.
 */
public class IAPPack implements NonObfuscatable {
    public String id;
    /**
     * One entry per item the pack gives.
     */
    public List<Item> items;

    public static class Item implements NonObfuscatable {
        /**
         * How many of this item the pack gives.
         */
        public int amount;
    }
}
