package com.ixtenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private MainActivity activity;
    private LocalServer server;

    @Before
    public void start() throws Exception {
        server = LocalBackend.start(RuntimeEnvironment.getApplication()).serveFile(LocalBackend.GRID_PATH, "grid-ads.json");
        MobileAds.answerNoFill = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (!activity.getFileStreamPath("jsonResponse").exists() && System.currentTimeMillis() < end) {
            runFor(50);
        }
        // the grid's providers reach their managers on other threads after the file is kept
        end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            runFor(50);
        }
        UnityPlayer.messages.clear();
        ADC.setMonitor("Game");
    }

    private static void runFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(millis / 5 + 5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static List<String> messages() {
        synchronized (UnityPlayer.messages) {
            return new ArrayList<String>(UnityPlayer.messages);
        }
    }

    private static void awaitMessage(String message) {
        long end = System.currentTimeMillis() + 10000;
        while (!messages().contains(message) && System.currentTimeMillis() < end) {
            runFor(50);
        }
        assertTrue(message + " in " + messages(), messages().contains(message));
    }

    @Test
    public void bannerShowsAtTopOrBottomAndHides() {
        ADC.resumeBanner();
        ADC.showBannerAd();
        awaitMessage("Game.AdEvent(BS)");
        runFor(100);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup bannerLayout = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        ViewGroup banner = (ViewGroup) bannerLayout.getChildAt(0);
        assertTrue(banner.getChildAt(0) instanceof ImageView);
        assertEquals(50, ADC.getBannerAdHeight());
        ADC.setBannerBottomPosition(true);
        assertEquals(banner, bannerLayout.getChildAt(1));
        ADC.hideBannerAd();
        runFor(50);
        assertEquals(0, ADC.getBannerAdHeight());
    }

    @Test
    public void rewardedVideoLoadsThroughTheWaterfallAndRewards() {
        ADC.fetchRewardedVideoAd();
        awaitMessage("Game.AdEvent(RT)");
        ADC.showRewardedVideoAd();
        awaitMessage("Game.AdEvent(RC)");
        assertEquals("[Game.AdEvent(RT), Game.AdEvent(RS), Game.AdEvent(RRadmob-1), Game.AdEvent(RC)]", messages().toString());
    }

    @Test
    public void noFillFromEveryProviderFailsTheLoad() {
        MobileAds.answerNoFill = true;
        ADC.fetchRewardedVideoAd();
        awaitMessage("Game.AdEvent(RG)");
    }

    @Test
    public void aTimedOutProviderPassesOnAndItsLateAnswerIsDropped() throws Exception {
        ADC.fetchRewardedVideoAd();
        // The first provider fails at once and the second's answer is left waiting past the timeout.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertEquals("[Game.AdEvent(RG)]", messages().toString());
        runFor(500);
        assertEquals("[Game.AdEvent(RG)]", messages().toString());
    }

    @Test
    public void eachAdapterStepIsLoggedWithItsParameters() throws Exception {
        ADC.fetchRewardedVideoAd();
        awaitMessage("Game.AdEvent(RT)");
        new DefaultEventLogger(activity).publishEvents(true, true);
        String events = "";
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains("ad-loaded") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            events = server.requests().toString();
        }
        assertTrue(events, events.contains("ad-load-failed") && events.contains("NO_FILL") && events.contains("ad-loaded"));
        assertTrue(events, events.contains("admob-1"));
    }
}
