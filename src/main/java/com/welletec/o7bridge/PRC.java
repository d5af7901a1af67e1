/*
 * Delivers completed in-app purchases to a Unity object one at a time and keeps undelivered ones
 * across restarts. Purchase events enter gQueue through offer(). poll() sends the head as
 * PurchaseSuccess when a monitor is set and gSent is empty, and eventObserved() clears gSent and
 * moves on to the next item. Delivered consumables wait in gSeenC until consume() is called, and
 * delivered non-consumables are kept in gSeenN to drop duplicates. save() writes the pending items
 * to shared preferences, onCreate() reloads them into the queue, and billing availability is sent
 * as a JSON list, deferred until setMonitor if needed.
 */
package com.welletec.o7bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.billing.PurchaseUtil;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;

public class PRC implements EventListener {

    private static SharedPreferences gPrefs;
    /**
     * Holds the product ids set by expect(). It must be set before a -200 event while the
     * workaround flag is on, since that path iterates it.
     */
    private static List<String> gExpectedProducts;
    private static boolean gWaitingToReportBillingAvailable;
    private static boolean APPLY_WORKAROUND_FOR_INCORRECT_BILLING_BECOMES_AVAILABLE_PAYLOAD = true;
    /**
     * Holds the ids reported in BillingBecomesAvailable; each -200 event rebuilds it.
     */
    private static List<String> gAvailableProducts;

    // XOR mask applied to the persisted queue (placeholder value).
    private static final byte [] gMask = {
        1, 2, 3, 4,
        5, 6, 7, 8,
        9, 10, 11, 12,
        13, 14, 15, 16,
        17,
    };

    /**
     * Guards the queue, the seen collections, gSent and gMonitor across event callbacks and calls
     * from Unity.
     */
    private static final Object gStatusLock = new Object();
    private static final Charset gCharset = Charset.forName("UTF-8");
    private static final Queue<String> gQueue = new ArrayDeque<String>();
    private static final List<String> gSeenC = new ArrayList<String>();
    private static final Set<String> gSeenN = new HashSet<String>();
    /**
     * This sentinel is stored in gSent when the item in flight is consumed before Unity
     * acknowledges it. eventObserved then records nothing, and save() leaves the item out.
     */
    private static final String gConsumedMarker = "";
    /**
     * Holds the purchase currently sent to Unity and awaiting eventObserved(); null means nothing
     * is in flight.
     */
    private static String gSent;
    private static String gMonitor;

    @Override
    public void onEvent(int id, Object eventData) {
        switch (id) {
        case -202:
            PurchaseStateChangeData data = (PurchaseStateChangeData) eventData;
            String productId = data.getItemId();
            // Every state change is forwarded to Unity, but only PURCHASED ones are queued for
            // delivery.
            String monitor = gMonitor;
            if (monitor != null) {
                UnityPlayer.UnitySendMessage(
                        monitor, "PurchaseStateChange", productId);
            }
            switch (data.getPurchaseState()) {
            case PURCHASED:
                offer(productId);
                break;
            default:
                break;
            }
            break;
        case -200:
            synchronized (gStatusLock) {
                if(APPLY_WORKAROUND_FOR_INCORRECT_BILLING_BECOMES_AVAILABLE_PAYLOAD) {
                    // HACK: Instead of obtaining the payload from the event, we're
                    // linking with O7SDK and enquiring about each product that
                    // we're expecting.
                    final PurchaseManager manager = O7SDK.getIapManager();
                    if (manager != null) {
                        // A product counts as available when the purchase manager has a price for
                        // it; with no manager, the previous list is kept.
                        gAvailableProducts = new ArrayList<String>(gExpectedProducts.size());
                        for (String each : gExpectedProducts) {
                            if (manager.getPrice(each) != null) {
                                gAvailableProducts.add(each);
                            }
                        }
                    }
                } else {
                    final Object payload = eventData;
                    if (payload instanceof List<?>) {
                        final List<?> listOfObject = (List<?>) payload;
                        gAvailableProducts = new ArrayList<String>(listOfObject.size());
                        for (Object obj : listOfObject) {
                            if (obj instanceof String) {
                                final String str = (String) obj;
                                gAvailableProducts.add(str);
                            }
                        }
                    } else {
                        // the data is not what we expect
                        gAvailableProducts = Collections.emptyList();
                    }
                }

                // Without a monitor, the report is deferred to setMonitor, which sends it once.
                if (gMonitor == null) {
                    gWaitingToReportBillingAvailable = true;
                } else {
                    sendBillingAvailableEvent();
                }
            }
            break;
        default:
            break;
        }
    }

    public static void onCreate(Context context) {
        // Runs only on the first call; later calls neither reload the queue nor register listeners
        // again.
        if (gPrefs == null) {
            gPrefs = context.getSharedPreferences(
                    "com.welletec.o7bridge.PRC",
                    Context.MODE_PRIVATE);
            final String blob = gPrefs.getString("q", null);
            if (blob != null) {
                try {
                    final byte [] data = Base64.decode(blob, 0);
                    // XOR with the repeating mask undoes the one applied in save(); at index 17
                    // the mask index wraps back to 0.
                    for (int i = 0, j = 0; i < data.length; ++i, ++j) {
                        if (j == gMask.length) {
                            j = 0;
                        }
                        data[i] ^= gMask[j];
                    }
                    // Everything saved returns to the queue and is sent again, including delivered
                    // but unconsumed consumables and the item that was in flight. gSeenN is not
                    // saved, so it starts empty.
                    final List<String> all = RLY.deserializeAsStringList(
                            new String(data, gCharset));
                    if (all != null) {
                        gQueue.addAll(all);
                    }
                } catch (IllegalArgumentException x) {
                    x.printStackTrace();
                }
            }
            final EventBus bus = EventBus.getInstance();
            final PRC obj = new PRC();
            bus.addListener(-200, obj);
            bus.addListener(-202, obj);
        }
    }

    public static void setMonitor(String objectName) {
        synchronized (gStatusLock) {
            gMonitor = objectName;
            if (gMonitor != null) {
                if (gWaitingToReportBillingAvailable) {
                    sendBillingAvailableEvent();
                    gWaitingToReportBillingAvailable = false;
                }
            }
            // Delivers the next queued purchase now that a receiver may exist.
            poll();
        }
    }

    public static void consumeDebug() {
        if (O7SDK.getIapManager() != null) {
            O7SDK.getIapManager().consumeDebug();
            synchronized (gStatusLock) {
                // An item in flight is marked consumed rather than dropped, so its pending
                // acknowledgement still clears gSent.
                if (gSent != null) {
                    gSent = gConsumedMarker;
                }
                gQueue.clear();
                gSeenC.clear();
                gSeenN.clear();
                save();
            }
        }
    }

    public static void consume(String productId) {
        synchronized (gStatusLock) {
            // Removes one delivered copy from gSeenC. If the product is instead still awaiting
            // acknowledgement, it is marked consumed, so eventObserved will not move it into
            // gSeenC.
            if (!gSeenC.remove(productId)) {
                if (productId.equals(gSent)) {
                    gSent = gConsumedMarker;
                }
            }
            save();
            poll();
        }
    }

    public static void eventObserved() {
        synchronized (gStatusLock) {
            final String sent = gSent;
            gSent = null;
            // A purchase must be in flight here, so gSent is non-null. Consumable ids wait in
            // gSeenC for consume(), and others go to gSeenN so that offer() drops repeats.
            if (!sent.equals(gConsumedMarker)) {
                if (PurchaseUtil.isConsumable(sent)) {
                    gSeenC.add(sent);
                } else {
                    gSeenN.add(sent);
                }
                save();
            }
            poll();
        }
    }

    public static void expect(List<String> productIds) {
        synchronized (gStatusLock) {
            gExpectedProducts = productIds;
        }
    }

    private static void offer(String productId) {
        // Non-consumables already delivered, in flight or queued are ignored, while consumables
        // are queued every time.
        final boolean consumable = PurchaseUtil.isConsumable(productId);
        if (!consumable) {
            if (gSeenN.contains(productId)) {
                return;
            }
            if (productId.equals(gSent)) {
                return;
            }
            if (gQueue.contains(productId)) {
                return;
            }
        }
        synchronized (gStatusLock) {
            gQueue.add(productId);
            save();
            poll();
        }
        if (consumable) {
            // This runs outside the lock, after the purchase is queued and saved, so it is already
            // recorded when the consume request goes out.
            O7SDK.getIapManager().consume(productId);
        }
    }

    private static void sendBillingAvailableEvent() {
        final JSONArray all = new JSONArray(gAvailableProducts);
        final String json = all.toString();
        UnityPlayer.UnitySendMessage(gMonitor, "BillingBecomesAvailable", json);
    }

    private static void poll() {
        // Only one purchase is outstanding at a time; the next goes out after eventObserved clears
        // gSent.
        if (gMonitor != null && gSent == null) {
            gSent = gQueue.poll();
            if (gSent != null) {
                UnityPlayer.UnitySendMessage(
                        gMonitor, "PurchaseSuccess", gSent);
            }
        }
    }

    private static void save() {
        // The order is delivered consumables, then the item in flight unless consumed, then the
        // queue; onCreate reloads all of them into gQueue in this order.
        final List<String> all = new ArrayList<String>();
        all.addAll(gSeenC);
        if (gSent != null && !gConsumedMarker.equals(gSent)) {
            all.add(gSent);
        }
        all.addAll(gQueue);
        final JSONArray array = new JSONArray(all);
        final byte [] data = array.toString().getBytes(gCharset);
        // Each byte is XORed with the mask, which repeats every gMask.length bytes, then the
        // result is Base64-encoded without line breaks under key q.
        for (int i = 0, j = 0; i < data.length; ++i, ++j) {
            if (j == gMask.length) {
                j = 0;
            }
            data[i] ^= gMask[j];
        }
        final String blob = Base64.encodeToString(data, Base64.NO_WRAP);
        final SharedPreferences.Editor editor = gPrefs.edit();
        editor.putString("q", blob);
        // commit() writes synchronously, unlike apply(), so the state is stored before this method
        // returns.
        editor.commit();
    }

}
