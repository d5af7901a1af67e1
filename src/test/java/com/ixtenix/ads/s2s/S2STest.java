/*
 * Tests rewarded VAST video and banner S2S ads end to end from a started MainActivity. Each test
 * triggers an ad through the ADC bridge, picks up the template's JavaScript bridge once the
 * adapter has loaded it, and makes the template's calls itself. Outcomes are read from two places:
 * the paths the local server has received and the messages queued in UnityPlayer.messages. The
 * helpers showVast and close wrap the video screen's lifecycle, which the test drives by hand
 * through an ActivityController, and they must be called in that order on the same bridge.
 */
package com.ixtenix.ads.s2s;

import static localserver.LocalBackend.runFor;
import static localserver.LocalBackend.copy;
import static localserver.LocalBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.ixtenix.ads.s2s.javascript.S2SBannerJSBridgeImpl;
import com.ixtenix.ads.s2s.javascript.S2SBaseJSBridgeImpl;
import com.ixtenix.ads.s2s.javascript.S2SFullpageJSBridgeImpl;
import com.ixtenix.ads.s2s.presenters.vast.O7VASTAdActivity;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.welletec.o7bridge.ADC;

import localserver.LocalBackend;
import localserver.LocalServer;
import localserver.S2STemplateScript;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * S2S ads from the start: the grid names S2S providers, their templates come gzipped from the
 * local server, and S2STemplateScript makes the template's calls into o7s2s (Robolectric's WebView
 * runs no JavaScript).
 */
@RunWith(RobolectricTestRunner.class)
public class S2STest {
    private MainActivity activity;
    private LocalServer server;

    @Before
    public void start() throws Exception {
        server = LocalBackend.start(RuntimeEnvironment.getApplication()).serveFile(LocalBackend.GRID_PATH, "grid-s2s.json");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test waits for the grid so that the S2S providers it names are known before any ad
        // call, and the message queue is cleared afterwards so that only the test's own ad events
        // are asserted.
        LocalBackend.awaitGrid(activity);
        UnityPlayer.messages.clear();
        ADC.setMonitor("Game");
        // an earlier test's templates are gone with its looper
        S2STemplateScript.pinned().clear();
    }

    /**
     * Joins every received request into one string, so awaitRequest matches a path as a substring,
     * whereas count matches exact paths.
     */
    private String requested() {
        return server.requests().toString();
    }

    private void awaitRequest(String path) {
        await(() -> requested().contains(path));
    }

    /** The template's bridge once the adapter has run the template (the bridges it keeps pinned). */
    @SuppressWarnings("unchecked")
    private static <T extends S2SBaseJSBridgeImpl> T bridge(Class<T> type, T except) throws Exception {
        // Polls for up to 15 seconds and runs the looper for 50 ms each round so the adapter can
        // load the template. The except argument lets a second ad's bridge be told apart from an
        // earlier one that is still pinned. On timeout the test fails with the bridge type's name.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            runFor(50);
            for (S2SBaseJSBridgeImpl bridge : S2STemplateScript.loaded()) {
                if (type.isInstance(bridge) && bridge != except) {
                    return (T) bridge;
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private long count(String path) {
        return server.requests().stream().filter(r -> r.path.equals(path)).count();
    }

    /** Fetches a rewarded S2S ad, answers its template with the VAST document and shows it. */
    private ActivityController<O7VASTAdActivity> showVast(S2SFullpageJSBridgeImpl bridge) {
        S2STemplateScript.run(bridge, server);
        // Showing waits for the Game.AdEvent(RT) message that the template run produces; the
        // started intent is then taken from the main activity's shadow to build the video screen.
        await(UnityPlayer.messages, "Game.AdEvent(RT)");
        ADC.showRewardedVideoAd();
        runFor(100);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<O7VASTAdActivity> video = Robolectric.buildActivity(O7VASTAdActivity.class, intent).setup();
        // the system gives the screen focus and creates its video surface
        video.windowFocusChanged(true);
        video.get().surfaceCreated(null);
        return video;
    }

    private void close(ActivityController<O7VASTAdActivity> video, S2SFullpageJSBridgeImpl bridge) {
        // The close button is enabled and given a second of looper time before the back press. The
        // screen is torn down only after the /track/close request has arrived.
        bridge.enableCloseButton();
        runFor(1000);
        video.get().onBackPressed();
        awaitRequest("/track/close");
        video.pause().stop().destroy();
        // the template's answer to finish() from the closing video screen
        bridge.finish();
        // Game.AdEvent(RC) is awaited last, so a test can start its next ad once close returns.
        await(UnityPlayer.messages, "Game.AdEvent(RC)");
    }

    @Test
    public void rewardedVastPlaysInTheVideoScreenTracksAndRewards() throws Exception {
        ADC.fetchRewardedVideoAd();
        S2SFullpageJSBridgeImpl bridge = bridge(S2SFullpageJSBridgeImpl.class, null);
        ActivityController<O7VASTAdActivity> video = showVast(bridge);
        // The six tracking paths are awaited one after another; because awaitRequest checks the
        // whole request list, an event that arrived early still passes.
        for (String event : new String[] {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            awaitRequest("/track/" + event);
        }
        close(video, bridge);
        assertEquals("[Game.AdEvent(RT), Game.AdEvent(RS), Game.AdEvent(RRs2sclip-1), Game.AdEvent(RC)]", copy(UnityPlayer.messages).toString());
    }

    @Test
    public void vastTrackingFiresEachEventOnceAndNotPastAnEarlyClose() throws Exception {
        ADC.fetchRewardedVideoAd();
        S2SFullpageJSBridgeImpl bridge = bridge(S2SFullpageJSBridgeImpl.class, null);
        ActivityController<O7VASTAdActivity> video = showVast(bridge);
        awaitRequest("/track/complete");
        // a replay after completion reports nothing again
        bridge.enableReplayButton();
        runFor(100);
        // The replay control is taken as the second ImageButton found depth first under the video
        // screen's decor view, once enableReplayButton has had 100 ms to take effect.
        find(video.get().getWindow().getDecorView(), android.widget.ImageButton.class, 1).performClick();
        runFor(100);
        // About four more seconds of looper time lets the replayed video run on, which gives any
        // repeated tracking a chance to fire before the counts are checked.
        for (int i = 0; i < 40; i++) {
            runFor(100);
        }
        for (String event : new String[] {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            // Because count matches exact paths, this checks strictly that each event was
            // requested exactly once.
            assertEquals(event, 1, count("/track/" + event));
        }
        close(video, bridge);

        // the next ad runs the cached template; closed before its first quartile, it reports no more
        UnityPlayer.messages.clear();
        ADC.fetchRewardedVideoAd();
        // Passing the first bridge as except makes the helper wait for the new ad's bridge rather
        // than return the old one.
        S2SFullpageJSBridgeImpl next = bridge(S2SFullpageJSBridgeImpl.class, bridge);
        video = showVast(next);
        awaitRequest("/track/start");
        close(video, next);
        // Totals across both ads: start was reported again by the second ad, but firstQuartile and
        // complete were reported only by the first, and the template was fetched once and reused.
        assertEquals(2, count("/track/start"));
        assertEquals(1, count("/track/firstQuartile"));
        assertEquals(1, count("/track/complete"));
        assertEquals(1, count("/templates/clip.html.gz"));
    }

    @Test
    public void bannerShowsTheMraidReplyAndAClickFiresItsTrackers() throws Exception {
        ADC.resumeBanner();
        ADC.showBannerAd();
        S2SBannerJSBridgeImpl bridge = bridge(S2SBannerJSBridgeImpl.class, null);
        S2STemplateScript.run(bridge, server);
        await(UnityPlayer.messages, "Game.AdEvent(BS)");
        // The banner is the first WebView under the content root, and its loaded HTML must hold
        // the landing link from the server's reply.
        WebView banner = find(activity.findViewById(android.R.id.content), WebView.class, 0);
        assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data.contains(server.baseUrl() + "/landing"));
        // the creative's link, as the WebView hands it on when the user taps it
        shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, server.baseUrl() + "/landing");
        awaitRequest("/track/banner-click");
    }

    /** The index-th view of the type in the tree, depth first. */
    private static <T extends View> T find(View root, Class<T> type, int index) {
        // get throws IndexOutOfBoundsException, which fails the test, when fewer than index + 1
        // matching views exist.
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.get(index);
    }

    /**
     * Pre-order walk: a view is added before its children, and the children are visited in child
     * index order.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }
}
