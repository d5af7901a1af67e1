/*
 * Checks the video ad unit's reward threshold and daily cap without a real video screen.
 * watch(percent) shows the unit and then drives the manager directly through video start, video
 * end at the given percent and close, using a hand-built offer. The test loads once, watches at 89
 * and at 90 percent, reloads and watches in full, then expects the next load to fail.
 */
package com.cybeto.sdk.adunit;

import static com.cybeto.sdk.Bee7Backend.callbacks;
import static localserver.LocalBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.cybeto.sdk.Bee7Backend;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResultImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdUnitRulesTest {

    private static void watch(int percent) {
        assertTrue(VideoAdUnit.showUnit("VIDEO_AD"));
        // Lets the show request settle on the main thread before the manager's current offer is
        // read.
        ShadowLooper.idleMainLooper();
        AdUnitManager manager = AdUnitManager.getInstance();
        // Wraps the current offer and fills in the video flag, unit type, layout and a wall
        // position of (0,0).
        AppOfferWithResultImpl offer = new AppOfferWithResultImpl(manager.getCurrentAppOffer("VIDEO_AD"));
        offer.setVideoOffered(true);
        offer.setUnitType(GameWallConfiguration.UnitType.OFFER_VIDEO);
        offer.setLayoutType(GameWallConfiguration.LayoutType.LANDSCAPE_LEFT);
        offer.setGameWallPosition(new Pair<>(0, 0));
        manager.onVideoStart("VIDEO_AD", offer);
        manager.onVideoEnd(percent, false, "VIDEO_AD", offer);
        manager.onClose("VIDEO_AD", offer, percent);
    }

    @Test
    public void rewardFromNinetyPercentAndDailyCapStopsLoads() throws Exception {
        Bee7Backend.start();
        VideoAdUnit.loadUnit("VIDEO_AD");
        await(() -> callbacks.contains("loadSucceeded VIDEO_AD"));
        callbacks.clear();

        watch(89);
        // 89 percent falls short: the unit closes with no reward.
        assertEquals("[unitClosed VIDEO_AD]", callbacks.toString());
        watch(90);
        // 90 percent is enough: the reward of 20 arrives before the close.
        assertEquals("[unitClosed VIDEO_AD, issueReward VIDEO_AD 20, unitClosed VIDEO_AD]", callbacks.toString());

        VideoAdUnit.loadUnit("VIDEO_AD");
        await(() -> callbacks.contains("loadSucceeded VIDEO_AD"));
        watch(100);
        VideoAdUnit.loadUnit("VIDEO_AD");
        // After three watched views (89, 90 and 100 percent), the next load reports a failure.
        await(() -> callbacks.contains("loadFailed VIDEO_AD"));
    }
}
