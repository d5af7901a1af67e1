package com.ixtenix.o7sdk.interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingtomjetski2.MainActivity;

import localserver.LocalBackend;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The automatic interstitials with the grid's settings (grid-formats.json: silent for the first
 * session and 1000 s of play, shown from menu to race, after 0 s and then 1000 s).
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {
    /**
     * Filled by the callback set in launch, and shared by every launch within one test.
     */
    private final List<String> heard = new ArrayList<>();

    private ActivityController<MainActivity> launch(boolean payingUser) throws Exception {
        LocalServer server = LocalBackend.start(RuntimeEnvironment.getApplication());
        // Only the exact text "iPU": false is replaced; a grid file spaced differently would keep
        // its own value.
        server.serve(LocalBackend.GRID_PATH, LocalBackend.file(server, "grid-formats.json")
                .replace("\"iPU\": false", "\"iPU\": " + payingUser));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The callback is set after setup, so a show during startup is not heard.
        O7Ads.getInterstitials().setCallback(new O7AdCallbacks() {
            public void onAdLoadSuccess(O7AdInfo adInfo) { }
            public void onAdLoadFail(O7AdType adType) { }
            public void onAdShowSuccess(O7AdInfo adInfo) { heard.add("shown"); }
            public void onAdShowFail(O7AdType adType) { heard.add("show failed"); }
            public void onAdClosed(O7AdInfo adInfo, boolean reward) { }
            public void onAdClicked(O7AdInfo adInfo) { }
        });
        return controller;
    }

    /** Runs the app until the condition holds or the time is up; the fetcher looks every 5 s. */
    private static boolean runUntil(long millis, Callable<Boolean> condition) throws Exception {
        // The deadline is in real time. Each round runs the looper 50 ms ahead and sleeps 20 ms so
        // background threads can move. The condition is checked once more after the deadline.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return condition.call();
    }

    private static final Callable<Boolean> LOADED = new Callable<Boolean>() {
        public Boolean call() {
            return O7Ads.getInterstitials().isLoaded();
        }
    };

    @Test
    public void showsOnAnAllowedTransitionAfterTheSilenceAndEachTimeout() throws Exception {
        // first session: still silent, nothing is fetched
        ActivityController<MainActivity> first = launch(false);
        // 7 s is longer than one 5 s look of the fetcher.
        assertFalse(runUntil(7000, LOADED));
        assertFalse(O7SDK.getInterstitialManager().showInterstitial("menu", "race"));
        first.pause().stop().destroy();

        // second session: fetched, shown only from menu to race
        launch(false);
        assertTrue(runUntil(12000, LOADED));
        // This call returns true, but the ad stays loaded and nothing is heard; only menu to race
        // shows one.
        assertTrue(O7SDK.getInterstitialManager().showInterstitial("race", "menu"));
        assertTrue(O7Ads.getInterstitials().isLoaded());
        assertTrue(O7SDK.getInterstitialManager().showInterstitial("menu", "race"));
        runUntil(1000, () -> heard.contains("shown"));
        assertEquals("[shown]", heard.toString());

        // the next one is fetched, but the second timeout (1000 s) has not passed
        assertTrue(runUntil(12000, LOADED));
        assertTrue(O7SDK.getInterstitialManager().showInterstitial("menu", "race"));
        // The condition never holds, so this just lets 500 ms pass in which a show could be
        // reported.
        runUntil(500, () -> false);
        assertEquals("[shown]", heard.toString());
        assertTrue(O7Ads.getInterstitials().isLoaded());
        // statics outlive the test: the fetcher stops, so the next test's app is left alone
        O7SDK.getInterstitialManager().disableForPayingUser();
        // A little over one 5 s look, so the fetcher sees it is disabled before the test ends.
        Thread.sleep(5500);
    }

    @Test
    public void aPayingUserGetsNone() throws Exception {
        // past the first session; the grid tells that the user pays before the interstitials
        // read their settings
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putInt("m_session_count", 1).commit();
        launch(true);
        assertFalse(runUntil(7000, LOADED));
        assertFalse(O7SDK.getInterstitialManager().showInterstitial("menu", "race"));
    }
}
