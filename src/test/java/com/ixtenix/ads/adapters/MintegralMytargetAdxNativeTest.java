package com.ixtenix.ads.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Native ads of Mintegral, myTarget and Google Ad Manager through the waterfall, in the grid's order. */
@RunWith(RobolectricTestRunner.class)
public class MintegralMytargetAdxNativeTest {
    private MainActivity activity;
    private final List<String> heard = new ArrayList<>();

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

    @Test
    public void nativeAdsOfEachNetworkFillTheGamesViews() {
        NativeAdManager nativeAds = (NativeAdManager) O7Ads.getNativeAds();
        nativeAds.setCallback(new O7AdCallbacks() {
            public void onAdLoadSuccess(O7AdInfo adInfo) { heard.add("loaded"); }
            public void onAdLoadFail(O7AdType adType) { heard.add("load failed"); }
            public void onAdShowSuccess(O7AdInfo adInfo) { heard.add("shown"); }
            public void onAdShowFail(O7AdType adType) { heard.add("show failed"); }
            public void onAdClosed(O7AdInfo adInfo, boolean reward) { heard.add("closed"); }
            public void onAdClicked(O7AdInfo adInfo) { heard.add("clicked"); }
        });
        String[] descriptions = {"Unit native-1", "Slot 13", "Ad unit native-adx"};
        for (String expected : descriptions) {
            heard.clear();
            nativeAds.fetch(activity);
            await(new Condition() {
                public boolean met() {
                    return heard.contains("loaded");
                }
            });
            Map<String, View> views = new HashMap<>();
            TextView description = new TextView(activity);
            Button cta = new Button(activity);
            views.put("NativeAdsIconView", new ImageView(activity));
            views.put("NativeAdsMediaView", new LinearLayout(activity));
            views.put("NativeAdsTitleLabel", new TextView(activity));
            views.put("NativeAdsCtaButton", cta);
            views.put("NativeAdsDescriptionLabel", description);
            views.put("NativeAdsContainerView", new LinearLayout(activity));
            assertTrue(nativeAds.showNativeAd(activity, views));
            await(new Condition() {
                public boolean met() {
                    return heard.contains("shown");
                }
            });
            cta.performClick();
            await(new Condition() {
                public boolean met() {
                    return heard.contains("clicked");
                }
            });
            assertEquals("[loaded, shown, clicked]", heard.toString());
            assertEquals(expected, description.getText().toString());
            nativeAds.closeNativeAd();
            // the next network answers once those before it have no fill
            MIntegralSDK.answerNoFill = true;
            MyTargetPrivacy.answerNoFill = expected.startsWith("Slot");
        }
    }
}
