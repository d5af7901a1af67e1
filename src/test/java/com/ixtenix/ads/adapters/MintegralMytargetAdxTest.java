/*
 * Runs Mintegral, myTarget and Google Ad Manager through the grid-networks.json waterfall for the
 * banner, rewarded video and native formats. start clears the three static answerNoFill switches
 * so the first network answers. The tests then turn switches on one at a time to push the
 * waterfall down to later networks. Messages from startup are cleared and the monitor is set
 * before any fetch.
 */
package com.ixtenix.ads.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.managers.NativeAdManager;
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
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Mintegral, myTarget and Google Ad Manager through the waterfall, the grid naming them in that order. */
@RunWith(RobolectricTestRunner.class)
public class MintegralMytargetAdxTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // These statics keep their values across test methods, so each test resets them here.
        MIntegralSDK.answerNoFill = false;
        MyTargetPrivacy.answerNoFill = false;
        MobileAds.answerNoFill = false;
        activity = NetworkGrid.startOn("grid-networks.json");
        UnityPlayer.messages.clear();
        ADC.setMonitor("Game");
    }

    @Test
    public void mintegralBannerShows() throws Exception {
        ADC.resumeBanner();
        ADC.showBannerAd();
        LocalBackend.await(UnityPlayer.messages, "Game.AdEvent(BS)");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The same view path as the app's other banner tests: the second child of the content's
        // first child is the banner layout.
        ViewGroup bannerLayout = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        View banner = ((ViewGroup) bannerLayout.getChildAt(0)).getChildAt(0);
        // The cast only holds when Mintegral, first in the grid, served the banner.
        assertEquals("banner-1", ((MTGBannerView) banner).unitId);
        // Mintegral was set up with the appId from the grid.
        assertEquals("app-1", MIntegralSDKFactory.getMIntegralSDK().configuration.get("appId"));
        // one show is one BS, and the game reads the banner's height (standard 50 dp)
        LocalBackend.runFor(500);
        assertEquals(1, Collections.frequency(LocalBackend.copy(UnityPlayer.messages), "Game.AdEvent(BS)"));
        // The height is in pixels, 50 dp times the display density rounded; at density 2.0 that is
        // 100.
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), ADC.getBannerAdHeight());
    }

    @Test
    public void mytargetRewardsWhenMintegralHasNoFill() throws Exception {
        // With Mintegral out of ads, the rewarded video is expected from myTarget.
        MIntegralSDK.answerNoFill = true;
        ADC.fetchRewardedVideoAd();
        LocalBackend.await(UnityPlayer.messages, "Game.AdEvent(RT)");
        ADC.showRewardedVideoAd();
        LocalBackend.await(UnityPlayer.messages, "Game.AdEvent(RC)");
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains("Game.AdEvent(RRmytarget-1)"));
        // the dismiss after the completed video reports no second close
        LocalBackend.runFor(500);
        List<String> messages = LocalBackend.copy(UnityPlayer.messages);
        assertEquals(messages.toString(), 1, Collections.frequency(messages, "Game.AdEvent(RC)"));
        assertFalse(messages.toString(), messages.contains("Game.AdEvent(RF)"));
    }

    @Test
    public void nativeAdsOfEachNetworkFillTheGamesViews() throws Exception {
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        NativeAdManager nativeAds = (NativeAdManager) O7Ads.getNativeAds();
        nativeAds.setCallback(new O7AdCallbacks() {
            public void onAdLoadSuccess(O7AdInfo adInfo) { heard.add("loaded"); }
            public void onAdLoadFail(O7AdType adType) { heard.add("load failed"); }
            public void onAdShowSuccess(O7AdInfo adInfo) { heard.add("shown"); }
            public void onAdShowFail(O7AdType adType) { heard.add("show failed"); }
            public void onAdClosed(O7AdInfo adInfo, boolean reward) { heard.add("closed"); }
            public void onAdClicked(O7AdInfo adInfo) { heard.add("clicked"); }
        });
        // The description each network writes, in grid order: Mintegral, then myTarget, then
        // Google Ad Manager.
        String[] descriptions = {"Unit native-1", "Slot 13", "Ad unit native-adx"};
        for (String expected : descriptions) {
            heard.clear();
            // Each round fetches anew, since a native ad that was shown and closed is not shown
            // again.
            nativeAds.fetch(activity);
            LocalBackend.await(heard, "loaded");
            Map<String, View> views = new HashMap<>();
            TextView description = new TextView(activity);
            Button cta = new Button(activity);
            views.put("NativeAdsIconView", new ImageView(activity));
            views.put("NativeAdsMediaView", new LinearLayout(activity));
            views.put("NativeAdsTitleLabel", new TextView(activity));
            views.put("NativeAdsCtaButton", cta);
            views.put("NativeAdsDescriptionLabel", description);
            views.put("NativeAdsContainerView", new LinearLayout(activity));
            // True means the manager filled the views it was given.
            assertTrue(nativeAds.showNativeAd(activity, views));
            LocalBackend.await(heard, "shown");
            cta.performClick();
            LocalBackend.await(heard, "clicked");
            assertEquals("[loaded, shown, clicked]", heard.toString());
            assertEquals(expected, description.getText().toString());
            // Closed before the switches change so the next round starts without an ad on screen.
            nativeAds.closeNativeAd();
            // the next network answers once those before it have no fill
            MIntegralSDK.answerNoFill = true;
            // After round one, Mintegral is off and myTarget stays on ("Unit native-1" has no
            // "Slot" prefix), so round two gets "Slot 13". After round two, "Slot 13" turns
            // myTarget off as well, so round three reaches Google Ad Manager.
            MyTargetPrivacy.answerNoFill = expected.startsWith("Slot");
        }
    }
}
