/*
 * Checks the game center returned by O7SDK against the GoogleApiClient and Games classes, whose
 * static state the test sets and reads. A sign-in result reaches the EventBus as event id -501 on
 * success or -500 on refusal. Achievements and scores end up in the service's records, and the
 * achievements and leaderboard screens are started for a result. An EventListener that records ids
 * is registered for both ids before each test and removed after it, because the EventBus instance
 * outlives a single test.
 */
package com.ixtenix.funnetworks.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.ixtenix.talkingtomjetski2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
    private MainActivity activity;
    private GameCenter gameCenter;
    private final List<Integer> events = new ArrayList<>();
    private final EventListener recorder = new EventListener() {
        @Override
        public void onEvent(int eventId, Object eventData) {
            events.add(eventId);
        }
    };

    @Before
    public void start() throws Exception {
        // The refusal switch is static, so it is reset before every test; one test sets it to
        // true.
        GoogleApiClient.signInRefused = false;
        localserver.LocalBackend.start(org.robolectric.RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        gameCenter = O7SDK.getGameCenter();
        // Runs pending main-looper work from the start before the listeners are added, so the
        // recorded ids begin with the test's own calls.
        ShadowLooper.idleMainLooper();
        EventBus.getInstance().addListener(-500, recorder);
        EventBus.getInstance().addListener(-501, recorder);
    }

    @After
    public void stop() {
        EventBus.getInstance().removeListener(-500, recorder);
        EventBus.getInstance().removeListener(-501, recorder);
    }

    /**
     * Requires that signIn accepts the call, then runs the main looper so the outcome is posted
     * before the test checks events.
     */
    private void signIn() {
        assertTrue(gameCenter.signIn());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signInSuccessAndFailureReachTheEventBus() {
        signIn();
        // A successful sign-in posts only -501, and a second signIn while connected is turned
        // down.
        assertEquals(List.of(-501), events);
        assertTrue(gameCenter.isConnected());
        assertFalse(gameCenter.signIn());

        gameCenter.signOut();
        GoogleApiClient.signInRefused = true;
        // With the refusal switch on, signIn is still accepted, but the outcome appends -500 and
        // leaves the client disconnected.
        signIn();
        assertEquals(List.of(-501, -500), events);
        assertFalse(gameCenter.isConnected());
    }

    @Test
    public void achievementsAndScoresReachTheService() {
        signIn();
        String player = gameCenter.getPlayerId();
        // the game hands the app's own ids (res/values/games-ids.xml)
        gameCenter.unlockAchievement(R.string.achievement_first_race);
        // Increments add up: 2 then 3 gives the 5 steps checked below, stored under the player id,
        // a slash and the achievement's service id.
        gameCenter.incrementAchievement(R.string.achievement_ten_races, 2, 0);
        gameCenter.incrementAchievement(R.string.achievement_ten_races, 3, 0);
        gameCenter.submitScore(R.string.leaderboard_high_score, 120, 120);
        // The later, lower score of 80 is expected not to replace 120, as the getScore check below
        // shows.
        gameCenter.submitScore(R.string.leaderboard_high_score, 80, 80);
        assertTrue(Games.Achievements.unlocked.contains(player + "/CgkI0000000000EAIQAQ"));
        assertEquals(5, (int) Games.Achievements.steps.get(player + "/CgkI0000000000EAIQAg"));

        final long[] score = {-1};
        // score starts at -1, so a callback that never ran fails the check; the looper is run
        // before the value is read.
        gameCenter.getScore("CgkI0000000000EAIQAw", new GameCenterCallback() {
            @Override
            public void callback(long value) {
                score[0] = value;
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals(120, score[0]);
    }

    @Test
    public void gamesScreensAreAskedForWithTheirRequestCode() {
        // The first call returns true. After the looper runs, the calls below return false, yet
        // each starts a games screen for a result.
        assertTrue(gameCenter.openAchievements());
        ShadowLooper.idleMainLooper();
        assertFalse(gameCenter.openLeaderboards("board"));
        ShadowActivity.IntentForResult leaderboards = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5001, leaderboards.requestCode);
        assertEquals("board", leaderboards.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        assertFalse(gameCenter.openAchievements());
        Intent achievements = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.getAction());

        // The games screen reports that the player signed out there (reconnect required).
        events.clear();
        // Result code 10001 on the achievements screen's result makes the game center post -500
        // and drop its connection.
        shadowOf(activity).receiveResult(achievements, 10001, null);
        assertTrue(events.contains(-500));
        assertFalse(gameCenter.isConnected());
    }
}
