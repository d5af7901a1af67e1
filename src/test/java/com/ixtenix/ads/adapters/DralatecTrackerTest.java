/*
 * Checks that a grid naming a dralatecTrackingAppId starts the DralatecTraceback tracker. The test
 * injects the key into grid-ads.json's "ad" block, turns on the two test-mode preferences and
 * starts MainActivity. It then waits for the tracker singleton's running flag and checks the
 * values it was started with: the app id, a device id from Util.getUDID, consent off and test mode
 * on.
 */
package com.ixtenix.ads.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dralatec.traceback.DralatecTraceback;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingtomjetski2.MainActivity;

import localserver.LocalBackend;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class DralatecTrackerTest {

    @Test
    public void aGridNamingTheTrackingAppIdStartsTheTrackerWithoutAdvertisingIdOrConsent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalServer server = LocalBackend.start(context);
        // The key goes in as the first member of the "ad" object, and its trailing comma keeps the
        // JSON valid in front of the members already there.
        server.serve(LocalBackend.GRID_PATH, LocalBackend.file(server, "grid-ads.json")
                .replace("\"ad\": {", "\"ad\": {\"dralatecTrackingAppId\": \"tracking-app-1\","));
        // Test mode as the debug menu leaves it: both switches on.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("adsInTestMode", true).putBoolean("debugMode", true).commit();
        // Taken before the activity starts so the wait below can poll its running field.
        DralatecTraceback tracker = DralatecTraceback.getInstance();
        Robolectric.buildActivity(MainActivity.class).setup();
        LocalBackend.await(() -> tracker.running);
        assertEquals("tracking-app-1", tracker.appId);
        // The device id is the one from Util.getUDID with false, not an advertising id.
        assertEquals(Util.getUDID(context, false), tracker.deviceId);
        assertFalse(tracker.userConsent);
        assertTrue(tracker.testMode);
    }
}
