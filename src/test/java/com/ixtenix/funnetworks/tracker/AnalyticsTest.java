/*
 * Checks analytics start-up against the local backend. Logged game events reach the server's
 * events endpoint as one JSON array with fixed field names. The advertising id is read at start
 * together with its limit-tracking flag. Assertions read the server's recorded request bodies back
 * instead of replacing the sender.
 */
package com.ixtenix.funnetworks.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static localserver.LocalBackend.await;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ixtenix.funnetworks.util.AdvertisingIdUtils;
import com.ixtenix.o7sdk.O7Events;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.welletec.o7bridge.CFC;

import localserver.LocalBackend;
import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void loggedEventsAreSentInABatchToTheGridsEventUrl() throws Exception {
        LocalServer server = LocalBackend.start(RuntimeEnvironment.getApplication());
        try {
            CFC.setMonitor("Game");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Events are logged only after the configuration message has reached the game.
            await(() -> UnityPlayer.messages.contains("Game.BackendConfiguration(1)"));

            // The game logs a level up, then a purchase, which publishes what is logged.
            O7Events events = new O7Events(activity);
            events.addEventLevelUp("7");
            events.addEventInAppPurchase("EUR", "t1", "coins", 99, 1);
            // Sending happens later, so the test polls the recorded requests until a batch holding
            // the level-up arrives.
            await(() -> events(server).stream().anyMatch(body -> body.contains("level-up")));

            JSONArray batch = new JSONArray(events(server).stream().filter(body -> body.contains("level-up")).findFirst().get());
            // The two events sit at the end of the batch in the order they were logged; earlier
            // entries, if any, are not checked.
            JSONObject levelUp = batch.getJSONObject(batch.length() - 2);
            assertEquals("gc", levelUp.getString("gid"));
            assertEquals("level-up", levelUp.getString("eid"));
            assertEquals("7", levelUp.getString("p2"));
            JSONObject iap = batch.getJSONObject(batch.length() - 1);
            assertEquals("iap", iap.getString("eid"));
            assertEquals("coins", iap.getString("p1"));
            assertEquals("EUR", iap.getString("p2"));
            // The numeric amount 99 arrives as the string "99", and the transaction id goes in p5.
            assertEquals("99", iap.getString("p3"));
            assertEquals("t1", iap.getString("p5"));
        } finally {
            server.stop();
        }
    }

    private static List<String> events(LocalServer server) {
        // Keeps only bodies sent to the events path, in the order the server recorded them.
        return server.requests().stream().filter(r -> r.path.equals("/rest/events/")).map(r -> r.body).collect(Collectors.toList());
    }

    @Test
    public void advertisingIdAndItsLimitFlagAreReadAtStart() throws InterruptedException {
        // The static flag is set before the activity is built so the start-up read sees it.
        AdvertisingIdClient.limitAdTracking = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        // The info is filled in after start-up returns, so the test waits until it is no longer
        // null.
        await(() -> AdvertisingIdUtils.getAdvertisingIdInfo() != null);
        AdvertisingIdClient.Info info = AdvertisingIdUtils.getAdvertisingIdInfo();
        assertNotNull(info.getId());
        assertTrue(info.isLimitAdTrackingEnabled());
        // A user who limited ad tracking has no advertising id for the SDK.
        assertEquals("", AdvertisingIdUtils.getAdvertisingId());
    }
}
