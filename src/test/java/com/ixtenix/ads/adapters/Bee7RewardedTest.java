/*
 * Fetches a rewarded video from the Bee7 network named in grid-bee7.json and shows it. The test
 * closes the served video screen through its close icon and expects the game to get the full
 * message sequence, with the reward attributed to bee7-1.
 */
package com.ixtenix.ads.adapters;

import static org.junit.Assert.assertEquals;

import com.cybeto.sdk.Bee7Backend;
import com.cybeto.sdk.adunit.Bee7VideoUnitActivity;
import com.unity3d.player.UnityPlayer;
import com.welletec.o7bridge.ADC;

import localserver.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Bee7RewardedTest {

    @Test
    public void theGridsBee7VideoIsFetchedShownAndRewardsTheGame() throws Exception {
        NetworkGrid.startOn("grid-bee7.json");
        UnityPlayer.messages.clear();
        ADC.setMonitor("Game");
        ADC.fetchRewardedVideoAd();
        LocalBackend.await(UnityPlayer.messages, "Game.AdEvent(RT)");

        ADC.showRewardedVideoAd();
        // The screen the show opened, taken from the backend so the test can act on its views.
        Bee7VideoUnitActivity video = Bee7Backend.servedVideoScreen().get();
        // Advances the main looper's clock by 11 seconds so the video has run before it is closed.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        // The close icon's id is looked up by resource name in the app's package.
        video.findViewById(video.getResources().getIdentifier("bee7_video_unit_close_icon", "id", video.getPackageName())).performClick();
        LocalBackend.await(UnityPlayer.messages, "Game.AdEvent(RC)");
        assertEquals("[Game.AdEvent(RT), Game.AdEvent(RS), Game.AdEvent(RRbee7-1), Game.AdEvent(RC)]", UnityPlayer.messages.toString());
    }
}
