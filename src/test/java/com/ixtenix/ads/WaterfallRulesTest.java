/*
 * Checks that the rewarded waterfall skips providers by the user's age and by AdMob's consent
 * flag. fetchWith builds each scenario: it serves grid-ads-rules.json with consentProvided
 * rewritten, starts MainActivity and passes the age gate as a 15-year-old. It then fetches a
 * rewarded video, waits for the expected answer, publishes the logged events and returns
 * everything the server received. The tests look for the skip reasons among those events.
 */
package com.ixtenix.ads;

import static org.junit.Assert.assertTrue;

import com.ixtenix.ads.events.DefaultEventLogger;
import com.ixtenix.funnetworks.util.agegate.AgeGateUtil;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * The grid's consent block and the providers' age limits in the rewarded waterfall: admob-1 is
 * limited to users over 18, admob-2 (AdMob's IBA unit) needs AdMob's consent, norewarded never fills.
 * The user, 15, passed the age gate.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterfallRulesTest {

    /** Fetches a rewarded video with the grid given and returns the events sent. */
    private String fetchWith(boolean adMobConsent, String answer) throws Exception {
        LocalServer server = LocalBackend.start(RuntimeEnvironment.getApplication());
        // The match is on the exact text with one space after the colon; if the grid file is
        // spaced otherwise, nothing is replaced and both runs keep consent off.
        server.serve(LocalBackend.GRID_PATH, LocalBackend.file(server, "grid-ads-rules.json")
                .replace("\"consentProvided\": false", "\"consentProvided\": " + adMobConsent));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBackend.awaitGrid(activity);
        // Passes the current year minus 15 as the birth year, which puts the user under admob-1's
        // limit of 18.
        AgeGateUtil.setUserOldEnough(activity, Calendar.getInstance().get(Calendar.YEAR) - 15);
        // Gives the age gate's work time to finish on the main looper and on other threads before
        // the fetch starts.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Thread.sleep(300);
        UnityPlayer.messages.clear();
        ADC.setMonitor("Game");
        ADC.fetchRewardedVideoAd();
        // RG when no provider loads, RT when one does.
        LocalBackend.await(UnityPlayer.messages, answer);
        new DefaultEventLogger(activity).publishEvents(true, true);
        // "ad-load" matches both "ad-loaded" and "ad-load-failed", so this waits for either
        // outcome.
        LocalBackend.await(() -> server.requests().toString().contains("ad-load"));
        return server.requests().toString();
    }

    @Test
    public void providersOverTheUsersAgeOrWithoutConsentAreSkipped() throws Exception {
        // Without consent, admob-1 is over the age limit, admob-2 fails consent and norewarded
        // never fills, so the load ends in RG.
        String events = fetchWith(false, "Game.AdEvent(RG)");
        assertTrue(events, events.contains("provider-age-limit") && events.contains("consent-failed"));
    }

    @Test
    public void aProviderWithConsentIsUsed() throws Exception {
        // With consent, admob-2 is the provider that loads, while admob-1 is still skipped for
        // age.
        String events = fetchWith(true, "Game.AdEvent(RT)");
        assertTrue(events, events.contains("provider-age-limit") && !events.contains("consent-failed"));
        assertTrue(events, events.contains("ad-loaded") && events.contains("admob-2"));
    }
}
