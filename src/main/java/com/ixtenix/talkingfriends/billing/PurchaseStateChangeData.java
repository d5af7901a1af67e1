/*
 * An immutable product id and its new state, built by the purchase manager for each purchase the
 * store reports.
 */
package com.ixtenix.talkingfriends.billing;

/**
 * The data of the purchase manager's -202 purchase state change event.
 */
public class PurchaseStateChangeData {
    /**
     * PURCHASED is the only state, the one onPurchased reports.
     */
    public enum PurchaseState {
        PURCHASED,
    }

    private final String itemId;
    private final PurchaseState purchaseState;

    public PurchaseStateChangeData(String itemId, PurchaseState purchaseState) {
        this.itemId = itemId;
        this.purchaseState = purchaseState;
    }

    public String getItemId() {
        return itemId;
    }

    public PurchaseState getPurchaseState() {
        return purchaseState;
    }
}
