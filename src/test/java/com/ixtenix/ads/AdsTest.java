/*
 * Drives the app's ad flows end to end under Robolectric. Before each test, start serves
 * grid-ads.json from a local backend, builds MainActivity, waits for the grid and resets the
 * shared static state: MobileAds.answerNoFill, the recorded UnityPlayer.messages and the ADC
 * monitor. Each test then calls the game-facing ADC bridge and checks the AdEvent messages the app
 * sends back. The tests cover the banner, a rewarded load and show, no fill, a provider timeout
 * and event logging.
 */
package com.ixtenix.ads;

import static localserver.LocalBackend.runFor;
import static localserver.LocalBackend.copy;
import static localserver.LocalBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.MobileAds;
import com.ixtenix.ads.events.DefaultEventLogger;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.welletec.o7bridge.ADC;

import localserver.LocalBackend;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private MainActivity activity;
    private LocalServer server;

    @Before
    public void start() throws Exception {
        // Kept in a field so the event-logging test can read the requests the server received.
        server = LocalBackend.start(RuntimeEnvironment.getApplication()).serveFile(LocalBackend.GRID_PATH, "grid-ads.json");
        // A static flag that outlives a test method, so every test starts with fill on and only
        // the no-fill test turns it off.
        MobileAds.answerNoFill = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBackend.awaitGrid(activity);
        // Cleared only after the grid is read, so messages sent during startup are not counted.
        UnityPlayer.messages.clear();
        // The monitor name becomes the prefix of every message asserted below, as in
        // "Game.AdEvent(BS)".
        ADC.setMonitor("Game");
    }

    @Test
    public void bannerShowsAtTopOrBottomAndHides() {
        ADC.resumeBanner();
        ADC.showBannerAd();
        await(UnityPlayer.messages, "Game.AdEvent(BS)");
        runFor(100);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child holds the game; its second child is the banner layout,
        // whose first child is the banner container.
        ViewGroup bannerLayout = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        ViewGroup banner = (ViewGroup) bannerLayout.getChildAt(0);
        assertTrue(banner.getChildAt(0) instanceof ImageView);
        assertEquals(50, ADC.getBannerAdHeight());
        // After moving the banner to the bottom, the same container is expected as the layout's
        // second child, so the layout reorders its children rather than building a new banner.
        ADC.setBannerBottomPosition(true);
        assertEquals(banner, bannerLayout.getChildAt(1));
        ADC.hideBannerAd();
        runFor(50);
        // Once hidden, the reported height drops to 0.
        assertEquals(0, ADC.getBannerAdHeight());
    }

    @Test
    public void rewardedVideoLoadsThroughTheWaterfallAndRewards() {
        ADC.fetchRewardedVideoAd();
        await(UnityPlayer.messages, "Game.AdEvent(RT)");
        ADC.showRewardedVideoAd();
        await(UnityPlayer.messages, "Game.AdEvent(RC)");
        // The RR message carries the id of the provider that served the ad, here admob-1.
        assertEquals("[Game.AdEvent(RT), Game.AdEvent(RS), Game.AdEvent(RRadmob-1), Game.AdEvent(RC)]", copy(UnityPlayer.messages).toString());
    }

    @Test
    public void noFillFromEveryProviderFailsTheLoad() {
        // With no fill from AdMob, every provider in this grid fails and the game gets RG instead
        // of RT.
        MobileAds.answerNoFill = true;
        ADC.fetchRewardedVideoAd();
        await(UnityPlayer.messages, "Game.AdEvent(RG)");
    }

    @Test
    public void aTimedOutProviderPassesOnAndItsLateAnswerIsDropped() throws Exception {
        ADC.fetchRewardedVideoAd();
        // The first provider fails at once and the second's answer is left waiting past the timeout.
        for (int i = 0; i < 30; i++) {
            // Alternates the main looper with real sleeps, 30 rounds of 50 ms or about 1.5 s, so
            // timeouts measured in wall time can expire while posted callbacks still run.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // A last idle runs whatever was posted during the final sleep.
        ShadowLooper.idleMainLooper();
        assertEquals("[Game.AdEvent(RG)]", copy(UnityPlayer.messages).toString());
        // A further 500 ms gives the waiting provider time to answer late; the unchanged list
        // shows that answer is dropped.
        runFor(500);
        assertEquals("[Game.AdEvent(RG)]", copy(UnityPlayer.messages).toString());
    }

    @Test
    public void eachAdapterStepIsLoggedWithItsParameters() throws Exception {
        ADC.fetchRewardedVideoAd();
        await(UnityPlayer.messages, "Game.AdEvent(RT)");
        // Pushes the events logged so far to the local server, which records them as requests.
        new DefaultEventLogger(activity).publishEvents(true, true);
        await(() -> server.requests().toString().contains("ad-loaded"));
        String events = server.requests().toString();
        // A NO_FILL failure next to a load shows that one provider failed before another loaded.
        assertTrue(events, events.contains("ad-load-failed") && events.contains("NO_FILL") && events.contains("ad-loaded"));
        assertTrue(events, events.contains("admob-1"));
    }
}
