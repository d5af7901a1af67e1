package com.ixtenix.ads.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cybeto.sdk.adunit.AdUnitManager;
import com.cybeto.sdk.adunit.Bee7VideoUnitActivity;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.welletec.o7bridge.ADC;

import localserver.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Bee7RewardedTest {

    private static void await(String message) throws InterruptedException {
        for (int i = 0; i < 300 && !UnityPlayer.messages.contains(message); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(true, UnityPlayer.messages.contains(message));
    }

    @Test
    public void theGridsBee7VideoIsFetchedShownAndRewardsTheGame() throws Exception {
        LocalBackend.start(RuntimeEnvironment.getApplication()).serveFile(LocalBackend.GRID_PATH, "grid-bee7.json");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 300 && !main.getFileStreamPath("jsonResponse").exists(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        UnityPlayer.messages.clear();
        ADC.setMonitor("Game");
        ADC.fetchRewardedVideoAd();
        await("Game.AdEvent(RT)");

        ADC.showRewardedVideoAd();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Bee7VideoUnitActivity.class.getName(), intent.getComponent().getClassName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AdUnitManager.getInstance().getCurrentAppOffer("VIDEO_AD").getVideoUrl()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        ActivityController<Bee7VideoUnitActivity> controller = Robolectric.buildActivity(Bee7VideoUnitActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        Bee7VideoUnitActivity video = controller.get();
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        video.findViewById(video.getResources().getIdentifier("bee7_video_unit_close_icon", "id", video.getPackageName())).performClick();
        await("Game.AdEvent(RC)");
        assertEquals("[Game.AdEvent(RT), Game.AdEvent(RS), Game.AdEvent(RRbee7-1), Game.AdEvent(RC)]", UnityPlayer.messages.toString());
    }
}
