/*
 * Checks the two splash players: a VideoView-based manager played directly into the content view,
 * and the ExoPlayer splash that the main activity itself places over the game. Time moves only
 * when the main looper is idled, so the tests can pin the two-second hold after the video ends to
 * the millisecond.
 */
package com.ixtenix.funnetworks.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.talkingtomjetski2.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private MainActivity activity;
    /**
     * Callback names in the order they arrive, compared as whole lists so both order and count are
     * checked.
     */
    private final List<String> heard = new ArrayList<>();
    private final SplashCallback callback = new SplashCallback() {
        @Override
        public void onVideoStarted() {
            heard.add("started");
        }

        @Override
        public void onVideoCompleted() {
            heard.add("completed");
        }
    };

    @Before
    public void start() throws Exception {
        localserver.LocalBackend.start(org.robolectric.RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Advances the main looper's clock by the given time, running the tasks that fall due within
     * it.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void videoViewSplashReportsStartedThenCompletedTwoSecondsAfterTheEnd() {
        new SplashManagerVideoview(activity, android.R.id.content, callback).play();
        VideoView videoView = activity.findViewById(R.id.videoView);
        // The video is a raw resource addressed by the package name and its resource id.
        assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.splash_o7_video,
                shadowOf(videoView).getVideoURIString());

        // The media player draws its first frame, then reaches the end.
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(videoView, "mOnInfoListener");
        // Rendering start is what hides the second background layer.
        info.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.background2).getVisibility());
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        // After completion the callback waits two seconds: at 1999 ms only "started" is heard, and
        // the final millisecond delivers "completed" and removes the video layout.
        idle(1999);
        assertEquals(List.of("started"), heard);
        idle(1);
        assertEquals(List.of("started", "completed"), heard);
        assertNull(activity.findViewById(R.id.videoViewLayout));
    }

    @Test
    public void mainActivityPlaysTheExoPlayerSplashOverTheGameAndDropsItTwoSecondsAfterTheEnd() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View splash = activity.findViewById(com.ixtenix.talkingtomjetski2.R.id.splash_container);
        assertEquals(content, splash.getParent());
        assertNotNull(splash.findViewById(R.id.player_view));
        // The player starts 200 ms after it is ready; the placeholder video lasts one second.
        idle(3199);
        assertEquals(content, splash.getParent());
        idle(1);
        assertNull(splash.getParent());
        assertNull(activity.findViewById(R.id.player_view));
    }
}
