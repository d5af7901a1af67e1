/*
 * Fetches and shows a rewarded video from Chartboost, Vungle and supersonic. Each test runs on a
 * grid from NetworkGrid.start whose adRewardsProviders list holds only the networks it passes. The
 * tests check the game's message sequence and the app id and consent the network's SDK class was
 * set up with. The last test chains two networks to show that a no-fill hands the load on.
 */
package com.ixtenix.ads.adapters;

import static org.junit.Assert.assertEquals;

import com.chartboost.sdk.Chartboost;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.player.UnityPlayer;
import com.vungle.warren.Vungle;
import com.welletec.o7bridge.ADC;

import localserver.LocalBackend;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's rewarded video (ADC) from each network that the grid names. ChartboostManager keeps
 * the first adapters built in the process, so Chartboost's test runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RewardedNetworksTest {

    @Before
    public void clear() {
        // Vungle's is the only switch a test turns on, so it is the only one reset.
        Vungle.answerNoFill = false;
        UnityPlayer.messages.clear();
    }

    private static String fetchAndShow(String... providers) throws Exception {
        // Arguments alternate between a network id and its JSON parameters; each network enters
        // the grid as "<id>-1".
        NetworkGrid.start("adRewardsProviders", providers);
        UnityPlayer.messages.clear();
        ADC.setMonitor("Game");
        ADC.fetchRewardedVideoAd();
        LocalBackend.await(UnityPlayer.messages, "Game.AdEvent(RT)");
        ADC.showRewardedVideoAd();
        LocalBackend.await(UnityPlayer.messages, "Game.AdEvent(RC)");
        return UnityPlayer.messages.toString();
    }

    @Test
    public void aChartboostRewards() throws Exception {
        // The leading "a" sorts this method first under NAME_ASCENDING ("aC" comes before "aN"),
        // so Chartboost's adapters are the first ones built.
        assertEquals("[Game.AdEvent(RT), Game.AdEvent(RS), Game.AdEvent(RRchartboost-1), Game.AdEvent(RC)]",
                fetchAndShow("chartboost", "{\"appId\":\"cb-app\",\"appSignature\":\"cb-signature\"}"));
        assertEquals("cb-app", Chartboost.appId);
        // Chartboost was set up without behavioral consent.
        assertEquals(Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL, Chartboost.consent);
    }

    @Test
    public void vungleRewards() throws Exception {
        // Unlike the other networks, Vungle's sequence has no RS message.
        assertEquals("[Game.AdEvent(RT), Game.AdEvent(RRvungle-1), Game.AdEvent(RC)]",
                fetchAndShow("vungle", "{\"appId\":\"vungle-app\",\"placement\":\"rewarded-1\"}"));
        assertEquals("vungle-app", Vungle.appId);
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.consent);
    }

    @Test
    public void supersonicRewards() throws Exception {
        assertEquals("[Game.AdEvent(RT), Game.AdEvent(RS), Game.AdEvent(RRsupersonic-1), Game.AdEvent(RC)]",
                fetchAndShow("supersonic", "{\"appId\":\"is-app\",\"instanceId\":1}"));
        assertEquals("is-app", IronSource.appKey);
        assertEquals(false, IronSource.consent);
    }

    @Test
    public void aNetworkWithNoFillPassesOnToTheNext() throws Exception {
        // Vungle answers no fill, so supersonic, second in the list, serves the reward.
        Vungle.answerNoFill = true;
        assertEquals("[Game.AdEvent(RT), Game.AdEvent(RS), Game.AdEvent(RRsupersonic-1), Game.AdEvent(RC)]",
                fetchAndShow("vungle", "{\"appId\":\"vungle-app\",\"placement\":\"rewarded-1\"}",
                        "supersonic", "{\"appId\":\"is-app\",\"instanceId\":1}"));
    }
}
