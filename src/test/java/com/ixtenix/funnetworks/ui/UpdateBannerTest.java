/*
 * Serves a grid whose updateBanner entry is set per test, starts the main activity, and checks how
 * the banner renders and acts. One test taps the banner and expects a view intent for the served
 * update URL and the banner hidden. The other leaves out the action and checks the banner's label
 * and height.
 */
package com.ixtenix.funnetworks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.talkingtomjetski2.MainActivity;

import localserver.LocalBackend;
import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class UpdateBannerTest {

    /** The main activity once the grid's update banner (with that action, or none) has shown. */
    private static MainActivity start(LocalServer server, String action) throws Exception {
        // The grid is changed and served at the grid path before the activity is built, so
        // start-up fetches this version.
        JSONObject grid = new JSONObject(LocalBackend.file(server, "grid.json"));
        // With a null action, org.json's put removes the key, so the banner has no action field at
        // all.
        grid.put("updateBanner", new JSONObject().put("title", "Version 2 is out").put("action", action)
                .put("icon", "icon").put("url", server.baseUrl() + "/update"));
        server.serve(LocalBackend.GRID_PATH, grid.toString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The banner is added only after the grid arrives, so the test waits for its inner layout.
        LocalBackend.await(() -> activity.findViewById(R.id.update_app_inner_layout) != null);
        return activity;
    }

    @Test
    public void gridsUpdateBannerShowsAndItsActionOpensTheUpdateUrl() throws Exception {
        LocalServer server = LocalBackend.start(RuntimeEnvironment.getApplication());
        try {
            MainActivity activity = start(server, "Get it");

            assertEquals("Version 2 is out", ((TextView) activity.findViewById(R.id.update_app_text_new_update_available)).getText().toString());
            assertEquals("Get it", ((TextView) activity.findViewById(R.id.update_app_text_update_now)).getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.update_app_icon).getVisibility());

            activity.findViewById(R.id.update_app_inner_layout).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(server.baseUrl() + "/update", opened.getDataString());
            // The click also hides the banner's outer view, the parent of the clicked layout.
            assertEquals(View.GONE, ((View) activity.findViewById(R.id.update_app_inner_layout).getParent()).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void bannerWithoutAnActionHidesItsLabelAndKeepsItsOwnHeight() throws Exception {
        LocalServer server = LocalBackend.start(RuntimeEnvironment.getApplication());
        try {
            MainActivity activity = start(server, null);

            // INVISIBLE, not GONE: the label is hidden but still takes its space.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.update_app_text_update_now).getVisibility());
            View banner = (View) activity.findViewById(R.id.update_app_inner_layout).getParent();
            banner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            // Measured 1080 wide with up to 1920 in height, the banner must stay under 1920 / 4,
            // that is 480 px, instead of filling the space it is offered.
            assertTrue(banner.getMeasuredHeight() < 1920 / 4);
        } finally {
            server.stop();
        }
    }
}
