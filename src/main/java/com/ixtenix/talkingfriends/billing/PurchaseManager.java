package com.ixtenix.talkingfriends.billing;

import android.content.Context;
import android.content.res.Resources;

import com.ixtenix.o7sdk.R;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import billingstore.BillingStore;

/**
 * Connects to the store for the game's products (res/values/billing.xml) and fires its news on the
 * EventBus: -200 when billing becomes available, with the ids that have a price, and -202 with a
 * PurchaseStateChangeData for each purchase the store reports.
 */
public class PurchaseManager implements BillingStore.Client {
    private final List<String> productIds = new ArrayList<String>();
    private final Map<String, String> prices = new HashMap<String, String>();

    public PurchaseManager(Context context) {
        Resources resources = context.getResources();
        List<String> consumables = Arrays.asList(resources.getStringArray(R.array.billing_consumables));
        // Consumables also go into PurchaseUtil's static set, which only grows; being a set, a
        // second manager adds no duplicates.
        PurchaseUtil.consumables.addAll(consumables);
        productIds.addAll(consumables);
        productIds.addAll(Arrays.asList(resources.getStringArray(R.array.billing_non_consumables)));
        // Connects last, as onConnected reads productIds, which must be filled first.
        BillingStore.connect(this);
    }

    @Override
    public void onConnected() {
        // The -200 list is built from the keys of prices, so it names only the ids priced here or
        // by an earlier connect.
        prices.putAll(BillingStore.prices(productIds));
        EventBus.getInstance().fireEvent(-200, new ArrayList<String>(prices.keySet()));
    }

    @Override
    public void onPurchased(String productId) {
        EventBus.getInstance().fireEvent(-202,
                new PurchaseStateChangeData(productId, PurchaseStateChangeData.PurchaseState.PURCHASED));
    }

    /** The store's price of the product, or null if it has none. */
    public String getPrice(String productId) {
        return prices.get(productId);
    }

    public void consume(String productId) {
        BillingStore.consume(productId);
    }

    /** Consumes every product the user owns, so that each can be bought again. */
    public void consumeDebug() {
        // Every owned product, the non-consumable ones included, so they can be bought again.
        for (String productId : BillingStore.owned()) {
            BillingStore.consume(productId);
        }
    }
}
