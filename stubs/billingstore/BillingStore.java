/*
 * Stand-in for the app store's billing service, which is not rebuilt. It connects a client after a
 * service's latency, gives a price for each product it is told of and keeps the products owned. It
 * answers unpaid: only a test's own call to purchase() makes a purchase succeed.
 */
package billingstore;

import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BillingStore {
    /** Time the store takes to connect, in the main looper's clock. */
    public static final long CONNECT_MILLIS = 2000;

    public interface Client {
        void onConnected();

        void onPurchased(String productId);
    }

    private static Client client;
    private static final Set<String> owned = new HashSet<String>();

    public static void connect(final Client newClient) {
        client = newClient;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                newClient.onConnected();
            }
        }, CONNECT_MILLIS);
    }

    public static Map<String, String> prices(List<String> productIds) {
        Map<String, String> prices = new LinkedHashMap<String, String>();
        for (String id : productIds) {
            prices.put(id, NumberFormat.getCurrencyInstance(Locale.US).format(0.99));
        }
        return prices;
    }

    public static synchronized List<String> owned() {
        return new ArrayList<String>(owned);
    }

    public static synchronized void consume(String productId) {
        owned.remove(productId);
    }

    /** For tests only: the user pays for the product, and the store tells its client. */
    public static void purchase(String productId) {
        synchronized (BillingStore.class) {
            owned.add(productId);
        }
        client.onPurchased(productId);
    }
}
