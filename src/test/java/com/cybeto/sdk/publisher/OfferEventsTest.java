/*
 * Checks the video unit's offer events and click path against the shared local backend. While the
 * screen plays, events are counted in the trackingevent table of the publisher database, and the
 * server must have received none. A tap on the download button follows two redirects to a market
 * link. Destroying the screen then posts the stored events in batches of at most three each.
 */
package com.cybeto.sdk.publisher;

import static com.cybeto.sdk.Bee7Backend.callbacks;
import static com.cybeto.sdk.Bee7Backend.requests;
import static com.cybeto.sdk.Bee7Backend.server;
import static localserver.LocalBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cybeto.sdk.Bee7Backend;
import com.cybeto.sdk.adunit.Bee7VideoUnitActivity;
import com.cybeto.sdk.adunit.VideoAdUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class OfferEventsTest {

    private static long storedEvents() {
        Application app = RuntimeEnvironment.getApplication();
        // Opened read-write (flags 0) and closed on each call, so each poll in await reads a
        // current count.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("publisher.db").getPath(), null, 0);
        try {
            return DatabaseUtils.queryNumEntries(db, "trackingevent");
        } finally {
            db.close();
        }
    }

    @Test
    public void clickOpensTheStoreLinkAndEventsArePostedInBatches() throws Exception {
        Bee7Backend.start();
        // ${baseUrl} is left for the local server to fill in; the two redirects send the click
        // through /track/racer before the market link.
        server.redirect("/click/racer", "${baseUrl}/track/racer");
        server.redirect("/track/racer", "market://details?id=com.example.racer");
        VideoAdUnit.loadUnit("VIDEO_AD");
        await(() -> callbacks.contains("loadSucceeded VIDEO_AD"));
        assertTrue(VideoAdUnit.showUnit("VIDEO_AD"));
        ActivityController<Bee7VideoUnitActivity> controller = Bee7Backend.videoScreen();
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // At least three events are stored after 3 s of playback, while none has been posted.
        await(() -> storedEvents() >= 3);
        assertEquals(0, requests("/rest/event/v3/events/").size());

        Bee7VideoUnitActivity activity = controller.get();
        activity.findViewById(activity.getResources().getIdentifier("bee7_video_unit_video_download", "id", activity.getPackageName())).performClick();
        await(() -> {
            Intent started = shadowOf(app).peekNextStartedActivity();
            return started != null && "market://details?id=com.example.racer".equals(started.getDataString());
        });
        // The tracking hop is hit once, so the redirect chain was followed.
        assertEquals(1, requests("/track/racer").size());

        controller.pause().stop().destroy();
        // Tearing down the screen sends the stored events; two or more posts means they were
        // split.
        await(() -> requests("/rest/event/v3/events/").size() >= 2);
        for (LocalServer.Request request : requests("/rest/event/v3/events/")) {
            // Each post body is a JSON array of at most three events.
            assertTrue(new JSONArray(request.body).length() <= 3);
        }
    }
}
