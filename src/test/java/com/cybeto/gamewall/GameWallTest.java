/*
 * Drives the game wall through the real activity and through a bare activity. The first test
 * starts the local backend and waits for the availability event. It then shows the wall in the
 * manager's placeholder and checks its one offer unit, the icon and the store click. Finally it
 * hides the wall and follows the impression event and the age-gate change. The second test builds
 * a manager by hand with two local minigames and checks that a tap starts a minigame but a repeat
 * within a second is dropped. findWall locates the wall inside any view tree.
 */
package com.cybeto.gamewall;

import static com.cybeto.sdk.Bee7Backend.requests;
import static localserver.LocalBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybeto.sdk.Bee7Backend;
import com.cybeto.sdk.publisher.GameWallConfiguration.UnitType;
import com.ixtenix.gamewall.publisher.apps.MinigameAppImpl;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingtomjetski2.GameWallManager;
import com.ixtenix.funnetworks.util.agegate.AgeGateUtil;
import com.ixtenix.talkingtomjetski2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.LocalBackend;

@RunWith(RobolectricTestRunner.class)
public class GameWallTest {

    @Test
    public void wallShowsOffersInThePlaceholderAndAClickOpensTheStore() throws Exception {
        // Stored in the shared helper's static field so that its requests(path) filter reads this
        // server.
        Bee7Backend.server = LocalBackend.start(RuntimeEnvironment.getApplication());
        final List<Object> availability = new ArrayList<Object>();
        // Records every payload of event type 12001; this test treats them as offer availability,
        // true once offers exist and false after the age gate.
        EventBus.getInstance().addListener(12001, (type, data) -> availability.add(data));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Waits until a true payload has been recorded before touching the wall.
        await(() -> availability.contains(true));

        GameWallView wall = findWall(activity.getWindow().getDecorView());
        // No wall view exists in the window before show() is called.
        assertEquals(null, wall);
        View placeholder = (View) activity.getGameWallManager().getPlaceholderViewGroup();
        assertTrue(activity.getGameWallManager().show());
        // The wall is built inside the manager's placeholder.
        wall = findWall(placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        // The wall's first child is the list: the header row is at index 0 and offer units follow,
        // so a count of 2 means exactly one offer.
        ViewGroup list = (ViewGroup) wall.getChildAt(0);
        assertEquals("MORE GAMES", ((TextView) list.getChildAt(0).findViewById(R.id.gamewallHeaderTitleView)).getText().toString());
        GameWallUnitOfferVideo unit = (GameWallUnitOfferVideo) list.getChildAt(1);
        assertEquals(2, list.getChildCount());
        assertEquals("Puzzle", ((TextView) unit.findViewById(R.id.gamewallGamesListItemTitle)).getText().toString());
        assertEquals("Match three", ((TextView) unit.findViewById(R.id.gamewallGamesListItemDescription)).getText().toString());
        // its icon loads from its URL into the unit, and the game gets it by the offer's campaign
        final ImageView icon = unit.findViewById(R.id.gamewallGamesListItemIcon);
        await(() -> icon.getDrawable() instanceof BitmapDrawable);
        // Exactly one fetch of the icon path.
        assertEquals(1, requests("/icon/puzzle.png").size());
        // assertSame: the manager returns the very Bitmap instance shown in the unit for campaign
        // "8".
        assertSame(((BitmapDrawable) icon.getDrawable()).getBitmap(), activity.getGameWallManager().getAppOfferIcon("8"));

        unit.performClick();
        Application app = RuntimeEnvironment.getApplication();
        await(() -> {
            Intent started = shadowOf(app).peekNextStartedActivity();
            return started != null && "market://details?id=com.example.puzzle".equals(started.getDataString());
        });
        assertEquals(1, requests("/click/puzzle").size());
        // The click carries the unit type's ordinal in the lu parameter, here OFFER_VIDEO.
        assertTrue(requests("/click/puzzle").get(0).query.contains("&lu=" + UnitType.OFFER_VIDEO.ordinal()));

        // Back is consumed while the wall shows: it returns true, hides the placeholder and clears
        // the visible flag.
        assertTrue(activity.getGameWallManager().onBackPressed());
        assertEquals(View.GONE, placeholder.getVisibility());
        assertFalse(activity.getGameWallManager().isGameWallVisible());
        // the wall's impression is among the events that leaving the app sends
        controller.pause();
        await(() -> requests("/rest/event/v3/events/").stream().anyMatch(r -> r.body.contains("\"IMPRESSION_GW\"")));
        // and it names the offer the wall showed
        String impression = requests("/rest/event/v3/events/").stream().map(r -> r.body)
                .filter(body -> body.contains("\"IMPRESSION_GW\"")).findFirst().get();
        assertTrue(impression, impression.contains("\"advertiserId\":\"com.example.puzzle\""));

        // the age gate's answer for a child takes the offers away
        AgeGateUtil.setUserOldEnough(app, Calendar.getInstance().get(Calendar.YEAR) - 8);
        // Only the latest payload counts, because the earlier true values stay in the list.
        await(() -> Boolean.FALSE.equals(availability.get(availability.size() - 1)));
    }

    @Test
    public void innerAppUnitsStartTheirMinigameAndDropATapThatFollowsWithinASecond() throws Exception {
        // A plain Activity is enough, because the manager is built directly on a fresh placeholder
        // and no backend is started.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> started = new ArrayList<String>();
        List<Bee7InnerAppImpl> minigames = new ArrayList<Bee7InnerAppImpl>();
        for (final String name : new String[] {"Race", "Dive"}) {
            // Each minigame appends its own name when started, so the list shows which unit
            // launched and how often.
            minigames.add(new MinigameAppImpl(null, name, () -> started.add(name)));
        }
        FrameLayout placeholder = new FrameLayout(activity);
        GameWallManager manager = new GameWallManager(activity, placeholder);
        manager.setLocalMinigames(minigames);
        // Empty key and null arguments; with no server in this test, the wall is filled from the
        // local minigames.
        manager.startPublisher("", null, EventBus.getInstance(), null);
        assertTrue(manager.show());

        // Index 2 of the list: header at 0, Race at 1, Dive at 2, following the order in which the
        // minigames were added.
        GameWallUnitOfferListItemInnerApp dive = (GameWallUnitOfferListItemInnerApp) ((ViewGroup) findWall(placeholder).getChildAt(0)).getChildAt(2);
        TextView title = dive.findViewById(R.id.bee7_gamewallGamesListItemTitle);
        assertEquals("Dive", title.getText().toString());
        // One second passes before the first tap, so it does not follow any earlier tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        title.performClick();
        // The second tap comes at the same clock time, within a second of the first, so Dive
        // starts only once.
        title.performClick();
        assertEquals(Arrays.asList("Dive"), started);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After a full second, a tap on the icon rather than the title starts Dive again.
        dive.findViewById(R.id.gamewallGamesListItemIcon).performClick();
        assertEquals(Arrays.asList("Dive", "Dive"), started);
    }

    /**
     * Depth-first search that returns the first GameWallView found, including the view itself.
     * Returns null when the tree holds none, which the first test relies on before show().
     */
    private static GameWallView findWall(View view) {
        if (view instanceof GameWallView) {
            return (GameWallView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GameWallView found = findWall(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
