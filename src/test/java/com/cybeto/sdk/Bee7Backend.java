package com.cybeto.sdk;

import static org.junit.Assert.assertTrue;

import com.cybeto.sdk.adunit.VideoAdUnit;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.ixtenix.talkingtomjetski2.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import localserver.LocalBackend;
import localserver.LocalServer;

/**
 * Test helper: the publisher backend on the local server, the program started with the video ad
 * unit's publisher pointed at it, and the unit's callbacks as they arrive.
 */
public class Bee7Backend {

    public static final List<String> callbacks = new ArrayList<String>();
    public static LocalServer server;

    public static void start() throws Exception {
        server = LocalBackend.start(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoAdUnit.init(activity, "publisher-key");
        VideoAdUnit.setVideoAdUnitCallbacks(new VideoAdUnit.VideoAdUnitCallbacks() {
            public void loadFailed(String unit) { callbacks.add("loadFailed " + unit); }
            public void loadSucceeded(String unit) { callbacks.add("loadSucceeded " + unit); }
            public void issueReward(String unit, int points) { callbacks.add("issueReward " + unit + " " + points); }
            public void unitClosed(String unit) { callbacks.add("unitClosed " + unit); }
        });
        waitFor(() -> DefaultPublisher.getInstance().isEnabled());
    }

    /**
     * Runs the main looper (and the clock) in steps of 100 ms until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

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
