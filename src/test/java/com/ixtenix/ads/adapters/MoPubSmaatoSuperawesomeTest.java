/*
 * Each test walks one format down a MoPub, Smaato, SuperAwesome waterfall. It turns on the
 * answerNoFill switches one at a time and compares the request lists each network recorded. Those
 * requests carry the grid user's age and gender, a child flag or the test-mode marker. start
 * resets test mode, every switch and every request list.
 */
package com.ixtenix.ads.adapters;

import static localserver.LocalBackend.runFor;
import static localserver.LocalBackend.copy;
import static localserver.LocalBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import tv.superawesome.sdk.publisher.AwesomeAds;
import tv.superawesome.sdk.publisher.SABannerAd;

/**
 * MoPub, Smaato and SuperAwesome through the waterfall, one format a test, with the grid's user
 * (born 1990, female, over 13, consenting to targeted ads) seen at each network's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MoPubSmaatoSuperawesomeTest {
    /**
     * Age taken as the current calendar year minus the birth year, without regard to the birthday.
     */
    private static final int AGE = Calendar.getInstance().get(Calendar.YEAR) - 1990;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        LocalBackend.start(RuntimeEnvironment.getApplication()).serveFile(LocalBackend.GRID_PATH, "grid-mopub-smaato-superawesome.json");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBackend.awaitGrid(activity);
        UnityPlayer.messages.clear();
        ADC.setMonitor("Game");
        // statics outlive a test method
        O7Ads.setTestMode(false);
        // One chained assignment turns fill back on for all three switches.
        MoPub.answerNoFill = MoPubView.answerNoFill = AdSettings.answerNoFill = false;
        MoPub.requests.clear();
        AdSettings.requests.clear();
        AwesomeAds.requests.clear();
    }

    /**
     * Wraps a short event code in the "Game.AdEvent(...)" form the monitor produces.
     */
    private static void awaitMessage(String message) {
        LocalBackend.await(UnityPlayer.messages, "Game.AdEvent(" + message + ")");
    }

    @Test
    public void bannerFallsThroughMoPubAndSmaatoToSuperAwesomeInTestMode() {
        // Test mode is on for this test only; start turns it off again before the next one.
        O7Ads.setTestMode(true);
        // With MoPub's banner view and Smaato both out of ads, the banner falls to SuperAwesome.
        MoPubView.answerNoFill = true;
        AdSettings.answerNoFill = true;
        ADC.resumeBanner();
        ADC.showBannerAd();
        awaitMessage("BS");
        String mopub = MoPub.requests.toString();
        // In test mode, MoPub's request uses the unit "o7-banner-test", carries the age and gender
        // keywords and ends with " test".
        assertTrue(mopub, mopub.contains("o7-banner-test ") && mopub.contains("m_age:" + AGE) && mopub.contains("m_gender:f") && mopub.endsWith(" test]"));
        // Smaato was asked exactly once, with coppa off and the user's computed age and gender.
        assertEquals("[0/0 coppa=false age=" + AGE + " gender=FEMALE]", AdSettings.requests.toString());
        assertEquals("[30471 test]", AwesomeAds.requests.toString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup bannerLayout = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        assertTrue(((ViewGroup) bannerLayout.getChildAt(0)).getChildAt(0) instanceof SABannerAd);
        // one show is one BS, and the banner is the standard 50 dp high, not the game's height
        runFor(500);
        assertEquals(1, Collections.frequency(copy(UnityPlayer.messages), "Game.AdEvent(BS)"));
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), ADC.getBannerAdHeight());
    }

    @Test
    public void rewardedComesFromMoPubThenSmaatoThenSuperAwesomeAsEachRunsDry() {
        ADC.fetchRewardedVideoAd();
        awaitMessage("RT");
        ADC.showRewardedVideoAd();
        awaitMessage("RC");
        // Here m_age carries the birth year 1990 rather than the age computed into AGE.
        assertEquals("[rewarded-1 m_age:1990,m_gender:f]", MoPub.requests.toString());

        MoPub.answerNoFill = true;
        // Cleared each round so the final sequence check sees only the SuperAwesome round.
        UnityPlayer.messages.clear();
        ADC.fetchRewardedVideoAd();
        awaitMessage("RT");
        ADC.showRewardedVideoAd();
        awaitMessage("RC");
        assertEquals("[1100/131 coppa=false age=" + AGE + " gender=FEMALE]", AdSettings.requests.toString());

        AdSettings.answerNoFill = true;
        UnityPlayer.messages.clear();
        ADC.fetchRewardedVideoAd();
        awaitMessage("RT");
        ADC.showRewardedVideoAd();
        awaitMessage("RC");
        assertEquals("[301]", AwesomeAds.requests.toString());
        // The last round's full sequence, with the reward attributed to superawesome-1.
        assertEquals("[Game.AdEvent(RT), Game.AdEvent(RS), Game.AdEvent(RRsuperawesome-1), Game.AdEvent(RC)]", copy(UnityPlayer.messages).toString());
    }

    @Test
    public void interstitialComesFromMoPubThenSmaatoForChildrenThenSuperAwesome() {
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        O7Ads.getInterstitials().setCallback(new O7AdCallbacks() {
            // Records which adapter loaded each ad, so the test can see how far the waterfall
            // went.
            public void onAdLoadSuccess(O7AdInfo adInfo) { heard.add("loaded " + adInfo.getAdapter().getName()); }
            public void onAdLoadFail(O7AdType adType) { heard.add("load failed"); }
            public void onAdShowSuccess(O7AdInfo adInfo) { heard.add("shown"); }
            public void onAdShowFail(O7AdType adType) { heard.add("show failed"); }
            public void onAdClosed(O7AdInfo adInfo, boolean reward) { heard.add("closed"); }
            public void onAdClicked(O7AdInfo adInfo) { }
        });
        // a second fetch queued right away reuses the first one's ad and asks MoPub nothing more
        O7Ads.getInterstitials().fetch(activity);
        O7Ads.getInterstitials().fetch(activity);
        // Both fetches report a MoPub load, while the next line shows MoPub received only one
        // request.
        await(() -> Collections.frequency(copy(heard), "loaded mopub") == 2);
        assertEquals(MoPub.requests.toString(), 1, MoPub.requests.size());
        O7Ads.getInterstitials().show(activity);
        await(heard, "closed");
        String mopub = MoPub.requests.toString();
        // The interstitial request carries the app's package name as o7appid and no m_age keyword.
        assertTrue(mopub, mopub.startsWith("[interstitial-1 ") && mopub.contains("o7appid:" + activity.getPackageName()) && !mopub.contains("m_age"));

        MoPub.answerNoFill = true;
        heard.clear();
        O7Ads.getInterstitials().fetch(activity);
        await(heard, "loaded smaato");
        O7Ads.getInterstitials().show(activity);
        await(heard, "closed");
        // Smaato's interstitial request treats the user as a child: coppa on, age 0 and no gender.
        assertEquals("[1100/132 coppa=true age=0 gender=null]", AdSettings.requests.toString());

        AdSettings.answerNoFill = true;
        heard.clear();
        O7Ads.getInterstitials().fetch(activity);
        await(heard, "loaded superawesome");
        O7Ads.getInterstitials().show(activity);
        // No "closed" is awaited here; after 300 ms the whole callback sequence is checked at
        // once.
        runFor(300);
        assertEquals("[302]", AwesomeAds.requests.toString());
        assertEquals("[loaded superawesome, shown, closed]", heard.toString());
    }
}
