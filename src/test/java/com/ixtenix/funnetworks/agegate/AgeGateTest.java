/*
 * Checks AgeGateInfo against grids that a local backend serves to a freshly started activity.
 * Setup reads grid.json, removes the backend's age gate answer, puts the game side back to "not
 * passed" and then starts recording age gate change events. Each test edits the grid, calls start,
 * which serves it, launches the activity and waits for the first change event, and then asserts on
 * the state, the provider age limits, the opt-in, the gender or the consent.
 */
package com.ixtenix.funnetworks.agegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.funnetworks.util.agegate.AgeGateUtil;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.welletec.o7bridge.AGM;

import localserver.LocalBackend;
import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The age gate and consent, from the grid that the start downloads from the local backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AgeGateTest {
    /**
     * Read once when the class loads; ages are set as YEAR minus n, so YEAR - 13 is an age of
     * exactly 13 in calendar years.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    private Context context;
    private LocalServer server;
    private JSONObject grid;
    /**
     * The listener adds to this list while start's await reads it.
     */
    private final List<Object> ageGateChanges = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = LocalBackend.start(context);
        grid = new JSONObject(LocalBackend.file(server, "grid.json"));
        // the backend gives no age gate answer unless a test sets one
        grid.getJSONObject("uD").remove("aGBY");
        grid.getJSONObject("uD").remove("aGG");
        // the game last read "not passed"
        EventBus.getInstance().fireEvent(-1200, false);
        // Taking the update once here means the later assertions that update returns 1 count only
        // changes made after setup.
        AGM.update();
        // Added after the reset event, so the list holds only events from start, and start can
        // wait for it to be non-empty.
        EventBus.getInstance().addListener(-1200, (id, data) -> ageGateChanges.add(data));
        // Cleared so that the message check after start sees only this test's messages.
        UnityPlayer.messages.clear();
        AGM.setMonitor("Game");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app with the grid as changed, and waits until the age gate has it. */
    private AgeGateInfo start() throws Exception {
        // Served before the activity is built, because the activity's start downloads the grid.
        server.serve(LocalBackend.GRID_PATH, grid.toString());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first event comes from verifyAgeGateStateFromGrid, posted on the main thread after
        // the grid arrives.
        LocalBackend.await(() -> !ageGateChanges.isEmpty());
        return O7SDK.getGridManager().getAgeGateInfo();
    }

    private void userData(int yearOfBirth, int gender) throws Exception {
        grid.getJSONObject("uD").put("aGBY", yearOfBirth).put("aGG", gender);
    }

    @Test
    public void yearOfBirthFromTheGridPassesAndReachesTheGame() throws Exception {
        // Gender 2 maps to FEMALE; with no answer from the user, onGridUpdate makes YEAR - 20 the
        // user's answer.
        userData(YEAR - 20, 2);
        grid.put("adsAgeGateOptIn", true);
        AgeGateInfo info = start();

        assertTrue(new ArrayList<>(UnityPlayer.messages).contains("Game.AgeGateUpdate()"));
        assertEquals(1, AGM.update());
        assertEquals(YEAR - 20, FunNetworks.getAgeGateYearOfBirth(context));
        assertEquals(AgeGateState.AGE_GATE_PASSED, info.getAgeGateState());
        assertTrue(info.canPassAge());
        assertEquals(AgeGateInfo.Gender.FEMALE, info.getAgeGateUserGender());
        assertTrue(info.canPassGender());
    }

    @Test
    public void youngUserFailsAndIsKeptFromAgeLimitedProviders() throws Exception {
        userData(YEAR - 10, 1);
        AgeGateInfo info = start();

        // YEAR - 10 from the grid becomes the user's answer, is too young, and so the first event
        // is false.
        assertEquals(Boolean.FALSE, ageGateChanges.get(0));
        assertEquals(AgeGateUtil.AgeCheckResult.NOT_OLD_ENOUGH, AgeGateUtil.checkAge(context));
        assertEquals(-1, info.getAgeGateYearOfBirth());
        assertEquals(AgeGateState.AGE_GATE_FAILED, info.getAgeGateState());
        // The kept year is -1, so a limit of 13 fails, while -1 counts as no limit and passes.
        assertFalse(info.isProviderAgeGatePassed(13));
        assertTrue(info.isProviderAgeGatePassed(-1));
        assertFalse(info.canPassAge());
    }

    @Test
    public void ageRules() throws Exception {
        AgeGateInfo info = start();
        // no answer where the grid needs the age screen: not passed
        assertEquals(AgeGateState.AGE_GATE_NOT_ANSWERED, info.getAgeGateState());
        assertEquals(AgeGateUtil.AgeCheckResult.ASK_FOR_AGE, AgeGateUtil.checkAge(context));
        // Exactly one event, false, as the served grid still needs the age screen.
        assertEquals(Arrays.asList(Boolean.FALSE), ageGateChanges);

        // calendar years: exactly 13 fails, 14 passes; the user's last answer is kept
        AgeGateUtil.setUserOldEnough(context, YEAR - 13);
        assertEquals(AgeGateState.AGE_GATE_FAILED, info.getAgeGateState());
        AgeGateUtil.setUserOldEnough(context, YEAR - 14);
        assertEquals(AgeGateState.AGE_GATE_PASSED, info.getAgeGateState());
        // Runs the main-thread work queued since the answer changed before the game's updates are
        // counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, AGM.update());

        // a provider's age limit is passed only above it; no limit passes everyone
        assertTrue(info.isProviderAgeGatePassed(13));
        assertFalse(info.isProviderAgeGatePassed(14));

        // age and gender go to the ad networks only where the grid opts in, gender only when known
        assertFalse(info.canPassAge());
        Util.getGridSharedPreferences(context).edit().putBoolean(GridManager.JSON_AGE_OPT_IN, true).commit();
        assertTrue(info.canPassAge());
        // Setup removed "aGG", so onGridUpdate stored -1, which maps to UNKNOWN.
        assertEquals(AgeGateInfo.Gender.UNKNOWN, info.getAgeGateUserGender());
        assertFalse(info.canPassGender());

        // the backend's answer from other apps says too young
        assertFalse(info.didFailAgeGateInOtherApps());
        Util.getGridSharedPreferences(context).edit().putInt(GridManager.FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH, YEAR - 12).commit();
        assertTrue(info.didFailAgeGateInOtherApps());
    }

    @Test
    public void noAgeScreenInTheGridPassesWithoutAnAnswer() throws Exception {
        // Without the age screen, checkAge gives DONT_ASK_FOR_AGE, which getAgeGateState counts as
        // passed.
        grid.put("ageScreen", false);
        AgeGateInfo info = start();
        assertEquals(AgeGateState.AGE_GATE_PASSED, info.getAgeGateState());
        assertEquals(AgeGateUtil.AgeCheckResult.DONT_ASK_FOR_AGE, AgeGateUtil.checkAge(context));
        assertEquals(1, AGM.update());
    }

    @Test
    public void consentOfTheGridDecidesPerProvider() throws Exception {
        JSONObject consent = grid.getJSONObject("pC").getJSONObject("iGC");
        // ADMOB carries consent and MOPUB is listed without it; VUNGLE is not listed at all, so it
        // has no consent either.
        consent.put("cFANs", new JSONArray("[{\"aN\": \"ADMOB\", \"cPN\": \"AdMob\", \"consentProvided\": true}, {\"aN\": \"MOPUB\", \"cPN\": \"MoPub\"}]"));
        AgeGateInfo info = start();
        assertTrue(info.isGdprCountry());
        assertTrue(info.haveConsentForProvider("ADMOB"));
        assertFalse(info.haveConsentForProvider("MOPUB"));
        assertFalse(info.haveConsentForProvider("VUNGLE"));
    }

    @Test
    public void withoutConsentRequiredEveryProviderMayBeUsed() throws Exception {
        // With consent not required, the user is not counted as in a GDPR country, and a provider
        // that is missing from the consent list still passes.
        grid.getJSONObject("pC").getJSONObject("iGC").put("cR", false);
        AgeGateInfo info = start();
        assertFalse(info.isGdprCountry());
        assertTrue(info.haveConsentForProvider("VUNGLE"));
    }
}
