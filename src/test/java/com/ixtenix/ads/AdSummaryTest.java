/*
 * Checks that ad counts persist in adSummary.json and that a saved summary is sent once on the
 * next start. The test writes the previous run's counts and starts the activity with the ad grid
 * served. After fetching a rewarded video, it counts the events requests that carry ad-summary.
 * After a pause, the file holds this run's counts.
 */
package com.ixtenix.ads;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtenix.talkingtomjetski2.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.welletec.o7bridge.ADC;

import localserver.LocalBackend;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdSummaryTest {

    @Test
    public void countsAreSavedAndSentOnceOnTheNextRun() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The previous run's counts, as that run left them.
        File summary = new File(context.getFilesDir(), "adSummary.json");
        // The five-slot array under video and norewarded starts with 7; the sent event must
        // contain it as written.
        Files.write(summary.toPath(), "{\"video\":{\"norewarded\":[7,0,0,0,0]}}".getBytes(StandardCharsets.UTF_8));
        // The served grid file sets which ad sources this run uses.
        LocalServer server = LocalBackend.start(context).serveFile(LocalBackend.GRID_PATH, "grid-ads.json");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ADC.setMonitor("Game");
        LocalBackend.awaitGrid(context);
        ADC.fetchRewardedVideoAd();
        // Waits for the RT ad event among the Unity messages before counting requests.
        LocalBackend.await(UnityPlayer.messages, "Game.AdEvent(RT)");
        // A short real-time wait lets any second summary post reach the server, so sent == 1 means
        // one post, not the first of two.
        Thread.sleep(500);
        int sent = 0;
        for (LocalServer.Request request : server.requests()) {
            if (request.path.equals("/rest/events/") && request.body.contains("ad-summary")) {
                assertTrue(request.body, request.body.contains("[7,0,0,0,0]"));
                sent++;
            }
        }
        assertTrue("sent " + sent, sent == 1);
        // Pausing saves this run's counts, which show the fetch as [1,1,0,0,0].
        controller.pause();
        String saved = new String(Files.readAllBytes(summary.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\"admob\":[1,1,0,0,0]"));
    }
}
