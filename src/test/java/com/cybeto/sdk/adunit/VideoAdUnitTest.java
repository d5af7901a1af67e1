/*
 * Runs the video ad unit's screen on the main looper's clock. show() asks the unit to show and
 * starts the screen through the shared helper with a ten-second video; visibility() looks up views
 * by resource name. The first test times the download button and close icon, waits for the reward
 * and the end layout, then shows again and closes early to see no reward. The second test pauses
 * the screen while its video prepares and checks that the download button waits for the resume.
 */
package com.cybeto.sdk.adunit;

import static com.cybeto.sdk.Bee7Backend.callbacks;
import static localserver.LocalBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cybeto.sdk.Bee7Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoAdUnitTest {

    private static Bee7VideoUnitActivity show() throws Exception {
        assertTrue(VideoAdUnit.showUnit("VIDEO_AD"));
        return Bee7Backend.videoScreen().get();
    }

    private static int visibility(Bee7VideoUnitActivity activity, String id) {
        // Views are found by name through getIdentifier, looked up at run time.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).getVisibility();
    }

    @Test
    public void watchingTheVideoRewardsAndClosingEarlyDoesNot() throws Exception {
        Bee7Backend.start();
        VideoAdUnit.loadUnit("VIDEO_AD");
        await(() -> callbacks.contains("loadSucceeded VIDEO_AD"));

        final Bee7VideoUnitActivity activity = show();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, visibility(activity, "bee7_video_unit_video_download"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // At 1 s the download button is still hidden; by 3 s it shows.
        assertEquals(View.VISIBLE, visibility(activity, "bee7_video_unit_video_download"));
        assertEquals(View.GONE, visibility(activity, "bee7_video_unit_video_close_icon"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The close icon stays hidden at 3 s and appears by 5 s.
        assertEquals(View.VISIBLE, visibility(activity, "bee7_video_unit_video_close_icon"));
        // The ten-second video plays out, then the reward of 20 arrives and the end layout shows.
        await(() -> callbacks.contains("issueReward VIDEO_AD 20"));
        await(() -> visibility(activity, "bee7_video_unit_end_layout") == View.VISIBLE);
        activity.findViewById(activity.getResources().getIdentifier("bee7_video_unit_close_icon", "id", activity.getPackageName())).performClick();
        // Closing from the end screen finishes the activity and makes unitClosed the last
        // callback.
        assertTrue(activity.isFinishing());
        assertEquals("unitClosed VIDEO_AD", callbacks.get(callbacks.size() - 1));

        callbacks.clear();
        final Bee7VideoUnitActivity second = show();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Five seconds in, half of the video, the close icon is visible; closing there yields
        // unitClosed and no reward.
        second.findViewById(second.getResources().getIdentifier("bee7_video_unit_video_close_icon", "id", second.getPackageName())).performClick();
        assertEquals("[unitClosed VIDEO_AD]", callbacks.toString());
    }

    @Test
    public void aVideoPreparedWhilePausedWaitsForTheResume() throws Exception {
        // callbacks is static, so events left by any earlier start are cleared first.
        callbacks.clear();
        Bee7Backend.start();
        VideoAdUnit.loadUnit("VIDEO_AD");
        await(() -> callbacks.contains("loadSucceeded VIDEO_AD"));
        assertTrue(VideoAdUnit.showUnit("VIDEO_AD"));
        // the video takes a second to prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 1000));
        ActivityController<Bee7VideoUnitActivity> controller = Bee7Backend.servedVideoScreen();

        // paused while the video still prepares: it does not play, so no download button comes
        controller.pause().windowFocusChanged(false);
        // Five seconds while paused covers the 1 s preparation and the 3 s button delay, had
        // playback begun.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, visibility(controller.get(), "bee7_video_unit_video_download"));

        controller.resume().windowFocusChanged(true);
        // After the resume, 4 s covers the 1 s preparation plus the roughly 3 s before the button
        // shows.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, visibility(controller.get(), "bee7_video_unit_video_download"));
    }
}
