package com.ixtenix.ads.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubView;
import com.smaato.soma.AdSettings;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.superawesome.sdk.publisher.AwesomeAds;
import tv.superawesome.sdk.publisher.SABannerAd;

/**
 * MoPub, Smaato and SuperAwesome through the waterfall, one format a test, with the grid's user
 * (born 1990, female, over 13, consenting to targeted ads) seen at each network's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MoPubSmaatoSuperawesomeTest {
    private static final int AGE = Calendar.getInstance().get(Calendar.YEAR) - 1990;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        LocalBackend.start(RuntimeEnvironment.getApplication()).serveFile(LocalBackend.GRID_PATH, "grid-mopub-smaato-superawesome.json");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (!activity.getFileStreamPath("jsonResponse").exists() && System.currentTimeMillis() < end) {
            runFor(50);
        }
        runFor(300);
        UnityPlayer.messages.clear();
        ADC.setMonitor("Game");
    }

    private static void runFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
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
    public void bannerFallsThroughMoPubAndSmaatoToSuperAwesomeInTestMode() {
        O7Ads.setTestMode(true);
        MoPubView.answerNoFill = true;
        AdSettings.answerNoFill = true;
        ADC.resumeBanner();
        ADC.showBannerAd();
        awaitMessage("Game.AdEvent(BS)");
        String mopub = MoPub.requests.toString();
        assertTrue(mopub, mopub.contains("o7-banner-test ") && mopub.contains("m_age:" + AGE) && mopub.contains("m_gender:f") && mopub.endsWith(" test]"));
        assertEquals("[0/0 coppa=false age=" + AGE + " gender=FEMALE]", AdSettings.requests.toString());
        assertEquals("[30471 test]", AwesomeAds.requests.toString());
        assertTrue(ADC.getBannerAdHeight() > 0);
    }
}
