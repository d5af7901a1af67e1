/*
 * Tests, under Robolectric against the local backend and the stub billing store, how PRC passes
 * store purchases to the game as UnityPlayer messages. Each test begins in start(), which serves
 * the backend and then simulates a fresh launch through restart(). Tests call restart() again
 * partway through to check what PRC keeps across a relaunch. connect() moves the main looper past
 * the store's connection delay, and messages() takes a snapshot of what the game has been sent so
 * far.
 */
package com.welletec.o7bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import billingstore.BillingStore;
import localserver.LocalBackend;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    @Before
    public void start() throws Exception {
        LocalBackend.start(RuntimeEnvironment.getApplication());
        restart();
    }

    /**
     * The process ends and the app starts again: PRC's statics go, what it saved stays. The game
     * expects its products and watches PRC.
     */
    private static void restart() throws Exception {
        // Nulling these statics and emptying the collections below mimics a new process, so only
        // what PRC saved outside its statics carries over; each name must match a declared static
        // of PRC or getDeclaredField throws.
        for (String name : new String[] {"gPrefs", "gSent", "gMonitor"}) {
            Field field = PRC.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        for (String name : new String[] {"gQueue", "gSeenC", "gSeenN"}) {
            Field field = PRC.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Collection<?>) field.get(null)).clear();
        }
        Field listeners = EventBus.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // Listeners of type PRC on the EventBus singleton would outlive the simulated process, so
        // they are dropped from every event's list before the new launch registers its own.
        for (List<?> list : ((Map<?, List<?>>) listeners.get(EventBus.getInstance())).values()) {
            list.removeIf(listener -> listener instanceof PRC);
        }
        // Cleared before the activity starts, so messages() holds only what this launch sends.
        UnityPlayer.messages.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        PRC.expect(Arrays.asList("coins", "no_ads", "gems"));
    }

    private static void connect() {
        // BillingStore posts onConnected CONNECT_MILLIS (2000 ms) later on the main looper, so
        // idling exactly that long delivers it.
        ShadowLooper.idleMainLooper(BillingStore.CONNECT_MILLIS, TimeUnit.MILLISECONDS);
    }

    private static List<String> messages() {
        // Copied under the list's lock, since LocalBackend.copy synchronizes on the list it is
        // given.
        return LocalBackend.copy(UnityPlayer.messages);
    }

    @Test
    public void billingBecomesAvailableWithThePricedIds() {
        connect();
        assertTrue(messages().isEmpty());
        PRC.setMonitor("Game");
        // Nothing is reported while no monitor is set, even after the store has connected; only
        // coins and no_ads are listed, though gems is expected too.
        assertEquals(Arrays.asList("Game.BillingBecomesAvailable([\"coins\",\"no_ads\"])"), messages());
    }

    @Test
    public void storePurchaseReachesTheGameAndIsConsumed() throws Exception {
        PRC.setMonitor("Game");
        connect();
        // Drops the BillingBecomesAvailable message, so the assertion below sees only the
        // purchase's messages.
        UnityPlayer.messages.clear();
        BillingStore.purchase("coins");
        assertEquals(Arrays.asList("Game.PurchaseStateChange(coins)", "Game.PurchaseSuccess(coins)"), messages());
        // The store no longer owns coins right after delivery, so it was consumed at the store;
        // the game's own consume() below is what stops it from coming again after a restart.
        assertFalse(BillingStore.owned().contains("coins"));
        PRC.eventObserved();
        PRC.consume("coins");
        restart();
        PRC.setMonitor("Game");
        assertTrue(messages().isEmpty());
    }

    @Test
    public void withoutAStorePurchaseNothingIsDeliveredAndTheUserIsNotPaying() {
        PRC.setMonitor("Game");
        connect();
        // An hour of looper time passes without a purchase; the one message is the availability
        // report from connecting.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        assertEquals(1, messages().size());
        assertFalse(O7SDK.getIsPayingUser());
    }

    @Test
    public void queueDeliversOneAtATimeNonConsumablesOnceAndSurvivesRestarts() throws Exception {
        PRC.setMonitor("Game");
        BillingStore.purchase("no_ads");
        BillingStore.purchase("no_ads");
        BillingStore.purchase("coins");
        // Each purchase gets a PurchaseStateChange at once, but only the first gets
        // PurchaseSuccess, because the game has not yet called eventObserved().
        assertEquals(Arrays.asList("Game.PurchaseStateChange(no_ads)", "Game.PurchaseSuccess(no_ads)",
                "Game.PurchaseStateChange(no_ads)", "Game.PurchaseStateChange(coins)"), messages());

        // In flight and queued survive a restart, in order.
        restart();
        PRC.setMonitor("Game");
        // After the restart the unobserved no_ads success is sent again, and nothing else until
        // the game observes it.
        assertEquals(Arrays.asList("Game.PurchaseSuccess(no_ads)"), messages());
        PRC.eventObserved();
        BillingStore.purchase("no_ads");
        // Once no_ads is observed, the coins success that was queued before the restart comes
        // second, and the new no_ads purchase adds just one more message.
        assertEquals("Game.PurchaseSuccess(coins)", messages().get(1));
        assertEquals(3, messages().size());
        PRC.eventObserved();

        // An observed consumable comes again after a restart until the game consumes it.
        restart();
        PRC.setMonitor("Game");
        // Coins was observed but not consumed, so it is delivered again.
        assertEquals(Arrays.asList("Game.PurchaseSuccess(coins)"), messages());
        PRC.consume("coins");
        PRC.eventObserved();
        restart();
        PRC.setMonitor("Game");
        assertTrue(messages().isEmpty());
    }

    @Test
    public void consumeDebugEmptiesTheQueueAndTheStore() throws Exception {
        BillingStore.purchase("no_ads");
        BillingStore.purchase("coins");
        // Clears both PRC's pending purchases and the store's owned products, so nothing comes
        // back after the restart.
        PRC.consumeDebug();
        assertTrue(BillingStore.owned().isEmpty());
        restart();
        PRC.setMonitor("Game");
        assertTrue(messages().isEmpty());
    }
}
