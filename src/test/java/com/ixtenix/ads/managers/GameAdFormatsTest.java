/*
 * Covers the formats the game draws in its own views: native ads and the inline banner, served
 * from grid-formats.json. start builds MainActivity in two steps so the inline banner's
 * GameAdCallback is registered after create and before the rest of the lifecycle. Ads forwarded to
 * the game collect in gameAds and ad callbacks collect in heard. The native test fills
 * caller-supplied views and checks that clicks stop counting after close. The inline test drives
 * the game's show, click, close and failure calls, then reads the events published to the local
 * server.
 */
package com.ixtenix.ads.managers;

import static localserver.LocalBackend.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.events.DefaultEventLogger;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7InlineBanner;
import com.ixtenix.ads.nativeads.GameAdCallback;
import com.ixtenix.ads.nativeads.GameAdsInfo;
import com.ixtenix.talkingtomjetski2.MainActivity;

import localserver.LocalBackend;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The ad formats that the game draws in its own views: native ads and the inline banner. */
@RunWith(RobolectricTestRunner.class)
public class GameAdFormatsTest {
    private MainActivity activity;
    private LocalServer server;
    private final List<String> heard = new ArrayList<>();
    private final List<GameAdsInfo> gameAds = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = LocalBackend.start(RuntimeEnvironment.getApplication())
                .serveFile(LocalBackend.GRID_PATH, "grid-formats.json");
        // The game hands in its callback as it starts, before the grid's providers are set up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // The inline banner manager is looked up right after create, when the registry already
        // holds it.
        inlineBanner().setGameAdCallback(new GameAdCallback() {
            @Override
            public void forwardAdsInfo(GameAdsInfo gameAdsInfo) {
                gameAds.add(gameAdsInfo);
            }
        });
        // Completes the lifecycle only after the callback is in place.
        activity = controller.start().resume().visible().get();
        LocalBackend.awaitGrid(activity);
    }

    private static O7InlineBanner inlineBanner() {
        // The registry returns the generic manager for the type; the cast exposes the inline
        // banner's calls.
        return (O7InlineBanner) O7Ads.getManagerRegistry().getAdManager(O7AdType.GAME_AD_INLINE_BANNER);
    }

    private void await(String what) {
        LocalBackend.await(heard, what);
    }

    @Test
    public void nativeAdFillsTheCallersViewsUntilClosed() {
        NativeAdManager nativeAds = (NativeAdManager) O7Ads.getNativeAds();
        nativeAds.setCallback(new O7AdCallbacks() {
            public void onAdLoadSuccess(O7AdInfo adInfo) { heard.add("loaded"); }
            public void onAdLoadFail(O7AdType adType) { heard.add("load failed"); }
            public void onAdShowSuccess(O7AdInfo adInfo) { heard.add("shown"); }
            public void onAdShowFail(O7AdType adType) { heard.add("show failed"); }
            public void onAdClosed(O7AdInfo adInfo, boolean reward) { heard.add("closed"); }
            public void onAdClicked(O7AdInfo adInfo) { heard.add("clicked"); }
        });
        nativeAds.fetch(activity);
        await("loaded");
        Map<String, View> views = new HashMap<>();
        ImageView icon = new ImageView(activity);
        LinearLayout media = new LinearLayout(activity);
        TextView title = new TextView(activity);
        Button cta = new Button(activity);
        TextView description = new TextView(activity);
        // The map's keys are the view names the manager looks up; this test gives no container
        // view.
        views.put("NativeAdsIconView", icon);
        views.put("NativeAdsMediaView", media);
        views.put("NativeAdsTitleLabel", title);
        views.put("NativeAdsCtaButton", cta);
        views.put("NativeAdsDescriptionLabel", description);

        assertTrue(nativeAds.showNativeAd(activity, views));
        await("shown");
        assertEquals("Native ad", title.getText().toString());
        assertEquals("Ad unit native-1", description.getText().toString());
        assertEquals("Open", cta.getText().toString());
        // The manager set a drawable on the icon and added one view into the media layout.
        assertTrue(icon.getDrawable() != null && media.getChildCount() == 1);
        cta.performClick();
        await("clicked");

        nativeAds.closeNativeAd();
        // A click after closing must not report; runFor gives any stray callback time to arrive.
        cta.performClick();
        runFor(200);
        assertEquals("[loaded, shown, clicked]", heard.toString());
        // the shown ad was used up: a second show needs a new fetch
        assertFalse(nativeAds.showNativeAd(activity, views));
        // The refused show is also reported through the callback.
        await("show failed");
    }

    @Test
    public void inlineBannerHandsTheGameItsAdAndReportsWhatTheGameDoes() throws Exception {
        // "popup-1" is the game's placeholder id, and it comes back in the forwarded ad's JSON.
        inlineBanner().startFetchInlineBanner("popup-1");
        LocalBackend.await(() -> !gameAds.isEmpty());
        // Exactly one ad is forwarded for one fetch.
        assertEquals(1, gameAds.size());
        String json = gameAds.get(0).toJson().toString();
        assertTrue(json, json.contains("\"placeholder_id\":\"popup-1\"") && json.contains("\"title\":\"Native ad\"")
                && json.contains("\"btn_text\":\"Open\""));

        inlineBanner().inlineBannerShow("popup-1");
        inlineBanner().inlineBannerClicked("popup-1");
        inlineBanner().inlineBannerClosed("popup-1");
        // The failure names an advertiser, which shows up in the logged event as p5.
        inlineBanner().inlineBannerShowFailed("popup-1", "advertiser-1");
        new DefaultEventLogger(activity).publishEvents(true, true);
        // "ad-show-failed" comes from the last call, so its arrival means the earlier events are
        // there too.
        LocalBackend.await(() -> server.requests().toString().contains("ad-show-failed"));
        String events = server.requests().toString();
        List<String> inlineEvents = new ArrayList<>();
        // Captures the eid of each event whose gid is inline-banner, in the order they appear in
        // the request text.
        Matcher matcher = Pattern.compile("\"gid\":\"inline-banner\",\"eid\":\"([^\"]+)\"").matcher(events);
        while (matcher.find()) {
            inlineEvents.add(matcher.group(1));
        }
        // ad-request and ad-loaded come from the fetch; the game's show logs both ad-shown and
        // ads-show, then one event follows for each later call.
        assertEquals("[ad-request, ad-loaded, ad-shown, ads-show, ad-clicked, ad-closed, ad-show-failed]",
                inlineEvents.toString());
        assertTrue(events, events.contains("\"p5\":\"advertiser-1\""));
    }
}
