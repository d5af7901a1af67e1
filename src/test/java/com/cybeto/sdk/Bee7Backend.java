/*
 * Shared state for the ad unit and publisher tests. start() launches the local server and sets up
 * the main activity. It also initialises the video ad unit with a key and with callbacks that
 * append each event as a string. Finally it waits until the default publisher is enabled. The
 * video screen helpers are called after showUnit: they turn the start intent the unit issued into
 * a running video activity. requests(path) filters the server's log by exact path.
 */
package com.cybeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cybeto.sdk.adunit.AdUnitManager;
import com.cybeto.sdk.adunit.Bee7VideoUnitActivity;
import com.cybeto.sdk.adunit.VideoAdUnit;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.ixtenix.talkingtomjetski2.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalBackend;
import localserver.LocalServer;

/**
 * Test helper: the publisher backend on the local server, the program started with the video ad
 * unit's publisher pointed at it, and the unit's callbacks as they arrive.
 */
public class Bee7Backend {

    /**
     * Callback events in arrival order, formatted like "issueReward VIDEO_AD 20"; tests compare
     * its toString() and clear it between phases.
     */
    public static final List<String> callbacks = new ArrayList<String>();
    /**
     * Set by start() or assigned directly by a test; requests() reads it, so it must be set first.
     */
    public static LocalServer server;

    public static void start() throws Exception {
        server = LocalBackend.start(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoAdUnit.init(activity, "publisher-key");
        // Each callback becomes one entry that names the unit, plus the points for a reward.
        VideoAdUnit.setVideoAdUnitCallbacks(new VideoAdUnit.VideoAdUnitCallbacks() {
            public void loadFailed(String unit) { callbacks.add("loadFailed " + unit); }
            public void loadSucceeded(String unit) { callbacks.add("loadSucceeded " + unit); }
            public void issueReward(String unit, int points) { callbacks.add("issueReward " + unit + " " + points); }
            public void unitClosed(String unit) { callbacks.add("unitClosed " + unit); }
        });
        // Returns once the publisher is enabled, so the load and show calls that follow find it
        // ready.
        LocalBackend.await(() -> DefaultPublisher.getInstance().isEnabled());
    }

    /**
     * The video screen that showing the unit asked for, started as the system would, its video ten
     * seconds long.
     */
    public static ActivityController<Bee7VideoUnitActivity> videoScreen() {
        // Needs a loaded VIDEO_AD offer whose video URL can be registered with the media player
        // shadow.
        String videoUrl = AdUnitManager.getInstance().getCurrentAppOffer("VIDEO_AD").getVideoUrl();
        // Registers the video as 10000 ms long with a 0 ms preparation delay, so playback timing
        // follows the test's looper clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return servedVideoScreen();
    }

    /** The video screen as above, its video the one the local server serves. */
    public static ActivityController<Bee7VideoUnitActivity> servedVideoScreen() {
        // Runs posted main-thread work so that showUnit's start request is recorded before it is
        // read.
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent, so each call consumes one start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails the test if the next started activity is not the video screen.
        assertEquals(Bee7VideoUnitActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<Bee7VideoUnitActivity> controller = Robolectric.buildActivity(Bee7VideoUnitActivity.class, intent).setup();
        // Gives the window focus, as a screen shown to the user would have; the pause test takes
        // focus away and back.
        controller.windowFocusChanged(true);
        return controller;
    }

    /**
     * Compares the path exactly, without the query string; returns an empty list when nothing
     * matches.
     */
    public static List<LocalServer.Request> requests(String path) {
        List<LocalServer.Request> found = new ArrayList<LocalServer.Request>();
        for (LocalServer.Request request : server.requests()) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }
}
