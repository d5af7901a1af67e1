package com.ixtenix.ads.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.MobileAds;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGBannerView;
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

/** Mintegral's banner through the waterfall, the grid naming Mintegral, myTarget and Google Ad Manager in that order. */
@RunWith(RobolectricTestRunner.class)
public class MintegralMytargetAdxBannerTest {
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

    private View shownBanner() {
        ADC.resumeBanner();
        ADC.showBannerAd();
        awaitMessage("Game.AdEvent(BS)");
        runFor(100);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup bannerLayout = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        return ((ViewGroup) bannerLayout.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void mintegralBannerShows() {
        View banner = shownBanner();
        assertEquals("banner-1", ((MTGBannerView) banner).unitId);
        assertEquals("app-1", MIntegralSDKFactory.getMIntegralSDK().configuration.get("appId"));
    }
}
