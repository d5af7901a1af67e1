package com.ixtenix.ads.adapters;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.MobileAds;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.mintegral.msdk.MIntegralSDK;
import com.my.target.common.MyTargetPrivacy;
import com.unity3d.player.UnityPlayer;
import com.welletec.o7bridge.ADC;

import localserver.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** myTarget's rewarded video through the waterfall after Mintegral's no-fill. */
@RunWith(RobolectricTestRunner.class)
public class MintegralMytargetAdxRewardedTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        LocalBackend.start(RuntimeEnvironment.getApplication()).serveFile(LocalBackend.GRID_PATH, "grid-networks.json");
        MIntegralSDK.answerNoFill = false;
        MyTargetPrivacy.answerNoFill = false;
        MobileAds.answerNoFill = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(new Condition() {
            public boolean met() {
                return activity.getFileStreamPath("jsonResponse").exists();
            }
        });
        runFor(300);
        UnityPlayer.messages.clear();
        ADC.setMonitor("Game");
    }

    private interface Condition {
        boolean met();
    }

    private static void runFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(millis / 5 + 5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void await(Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            runFor(50);
        }
    }

    private static void awaitMessage(final String message) {
        await(new Condition() {
            public boolean met() {
                synchronized (UnityPlayer.messages) {
                    return UnityPlayer.messages.contains(message);
                }
            }
        });
        assertTrue(message + " in " + UnityPlayer.messages, UnityPlayer.messages.contains(message));
    }

    @Test
    public void mytargetRewardsWhenMintegralHasNoFill() {
        MIntegralSDK.answerNoFill = true;
        ADC.fetchRewardedVideoAd();
        awaitMessage("Game.AdEvent(RT)");
        ADC.showRewardedVideoAd();
        awaitMessage("Game.AdEvent(RC)");
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains("Game.AdEvent(RRmytarget-1)"));
    }
}
