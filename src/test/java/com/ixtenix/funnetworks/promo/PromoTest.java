/*
 * Runs the promo news flow against the local backend and reads its outcome through CPC.update(),
 * whose result packs one two-bit field per news state. The constants AUTO_READY, MANUAL_READY and
 * AUTO_CLOSED are shifts into that result, and NO, YES and NO_CHANGE are the field values. Tests
 * edit the pc block of grid.json, serve it, start the app and wait for a field to reach a value,
 * then drive the game's news calls through O7SDK. They check the creative, impression and click
 * paths the server received. newGrid brings a changed grid into a running app by raising its gts,
 * and idle gives background work time to post back to the main thread.
 */
package com.ixtenix.funnetworks.promo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static localserver.LocalBackend.await;

import android.content.Context;

import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7sdk.R;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.welletec.o7bridge.CFC;
import com.welletec.o7bridge.CPC;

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

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The grid's news (automatic pc.nC, manual pc.gC) from the start, against the local backend: the
 * creatives are cached, the game hears of them through CPC and its news calls reach the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {
    /**
     * These are the shifts of each state's field in CPC.update(); for example, an update of
     * 0b010001 reads as auto ready YES (bits 0 and 1), manual ready NO (bits 2 and 3) and auto
     * closed YES (bits 4 and 5).
     */
    private static final int AUTO_READY = 0, MANUAL_READY = 2, AUTO_CLOSED = 4;
    private static final int NO = 0, YES = 1, NO_CHANGE = 2;

    private Context context;
    private LocalServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = LocalBackend.start(context);
        UnityPlayer.messages.clear();
        CFC.setMonitor("Game");
        CPC.setMonitor("Game");
        // CPC's state is static: start each test as a fresh program would
        new CPC().onAutoNewsReady(false);
        new CPC().onManualNewsReady(false);
        CPC.update();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits until CPC.update() reports the value in the field (other fields are passed over). */
    private static void awaitUpdate(int field, int value) throws InterruptedException {
        boolean[] seen = {false};
        // Once the value has been seen, the short-circuit stops further calls to CPC.update(), so
        // the condition stays true however often await checks it.
        await(() -> seen[0] || (seen[0] = ((CPC.update() >> field) & 3) == value));
    }

    private static void idle() throws InterruptedException {
        // Twenty rounds of idling the main looper and sleeping 20 ms, about 0.4 seconds in all, so
        // work finished on other threads gets posted and run.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private BooleanSupplier requested(String path) {
        return () -> server.requests().stream().anyMatch(r -> r.path.equals(path));
    }

    /**
     * Lists the impression paths in the order the server received them, which the rotation test
     * compares in full.
     */
    private List<String> impressions() {
        return server.requests().stream().map(r -> r.path).filter(p -> p.startsWith("/promo/impression/"))
                .collect(Collectors.toList());
    }

    private JSONObject grid() throws Exception {
        return new JSONObject(LocalBackend.file(server, "grid.json"));
    }

    /** The news block ("nC" or "gC") with a second creative like the first (auto2, button2, ...). */
    private static JSONObject withTwoCreatives(JSONObject grid, String block) throws Exception {
        JSONObject news = grid.getJSONObject("pc").getJSONObject(block);
        JSONArray creatives = news.getJSONArray("cs");
        // The copy differs in each quoted value ending in 1 and in its image name, so a creative
        // with "auto1" and "/promo/auto1.png" gets a twin with "auto2" and "/promo/auto2.png". The
        // block is returned so the caller can add policy keys.
        creatives.put(new JSONObject(creatives.getJSONObject(0).toString().replace("1\"", "2\"").replace("1.png", "2.png")));
        return news;
    }

    private void serveGrid(JSONObject grid) {
        server.serve(LocalBackend.GRID_PATH, grid.toString());
    }

    /** Downloads the grid, as newer, and waits until the app has it. */
    private void newGrid(JSONObject grid, long gts) throws Exception {
        // Raising gts makes the app take the served grid as newer.
        grid.put("gts", gts);
        serveGrid(grid);
        // Counting the grid requests before setupGrid lets the wait tell this download from
        // earlier ones; the wait ends once a new grid request has arrived and no download is
        // running.
        long downloads = server.requests().stream().filter(r -> r.path.equals(LocalBackend.GRID_PATH)).count();
        O7SDK.getGridManager().setupGrid(null, GridRefreshReason.NONE);
        await(() -> server.requests().stream().filter(r -> r.path.equals(LocalBackend.GRID_PATH)).count() > downloads
                && !GridManager.isDownloading());
        idle();
    }

    private File cached(String path) {
        // Creatives are cached in promocreatives under the files directory, each named by the SHA1
        // of its full server URL.
        return new File(context.getFilesDir(), "promocreatives/" + Util.SHA1(server.baseUrl() + path));
    }

    @Test
    public void autoNewsIsCachedAndOfferedToTheGame() throws Exception {
        startApp();
        await(() -> UnityPlayer.messages.contains("Game.CrossPromoUpdate()"));
        awaitUpdate(AUTO_READY, YES);

        assertTrue(requested("/promo/auto1.png").getAsBoolean());
        assertTrue(cached("/promo/auto1.png").length() > 0);
    }

    @Test
    public void gameNewsCallsReachTheBackend() throws Exception {
        startApp();
        awaitUpdate(AUTO_READY, YES);

        assertTrue(O7SDK.newsShown(false));
        await(requested("/promo/impression/auto1"));
        assertTrue(O7SDK.newsClicked(false));
        await(requested("/promo/click/auto1"));
        // A click also opens the creative's action URL on the server in a new activity.
        assertEquals(server.baseUrl() + "/promo/action/auto1",
                shadowOf(activity).getNextStartedActivity().getDataString());

        assertTrue(O7SDK.newsClosed(false));
        int update = CPC.update();
        // After closing, the auto ready field reads NO and the closed field reads YES, and the
        // news cannot be shown again.
        assertEquals(NO, (update >> AUTO_READY) & 3);
        assertEquals(YES, (update >> AUTO_CLOSED) & 3);
        assertFalse(O7SDK.newsShown(false));
    }

    @Test
    public void manualNewsButtonImageIsTheDefaultUntilNewsIsPrepared() throws Exception {
        JSONObject grid = grid();
        // The grid is first served without its pc block, which is kept so it can be put back
        // later.
        JSONObject news = (JSONObject) grid.remove("pc");
        serveGrid(grid);
        startApp();
        await(() -> UnityPlayer.messages.contains("Game.BackendConfiguration(1)"));
        try (InputStream in = context.getResources().openRawResource(R.drawable.default_grid_button)) {
            // With no news prepared, the button image holds the default drawable's bytes.
            assertArrayEquals(in.readAllBytes(), CPC.readManualNewsImageFile());
        }

        grid.put("pc", news);
        newGrid(grid, grid.getLong("gts") + 1);
        awaitUpdate(MANUAL_READY, YES);
        // After the newer grid with news, the image read back holds the bytes of icon.png from the
        // app's sources, and the button creative is in the cache.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")), CPC.readManualNewsImageFile());
        assertTrue(cached("/promo/button1.png").exists());
    }

    @Test
    public void autoNewsGetsReadyAtMostOnceASession() throws Exception {
        startApp();
        awaitUpdate(AUTO_READY, YES);
        O7SDK.newsShown(false);
        O7SDK.newsClosed(false);
        CPC.update();

        // newer news in the same session waits for the next one
        JSONObject grid = grid();
        // Renaming auto1 to auto2 throughout nC gives news that differs from what was shown.
        grid.getJSONObject("pc").put("nC", new JSONObject(grid.getJSONObject("pc").getJSONObject("nC").toString().replace("auto1", "auto2")));
        newGrid(grid, grid.getLong("gts") + 1);
        await(() -> cached("/promo/auto2.png").exists());
        idle();
        // The new creative is cached, yet within this session the ready field reads NO_CHANGE.
        assertEquals(NO_CHANGE, (CPC.update() >> AUTO_READY) & 3);

        // Starting a new session makes the cached news ready.
        EventTracker.startSession(context);
        awaitUpdate(AUTO_READY, YES);
    }

    @Test
    public void showPolicyPicksTheManualNewsCreative() throws Exception {
        JSONObject grid = grid();
        // Adds a second manual creative and sets sP to next.
        withTwoCreatives(grid, "gC").put("sP", "next");
        serveGrid(grid);
        startApp();
        awaitUpdate(MANUAL_READY, YES);
        for (int i = 1; i <= 4; i++) {
            assertTrue(O7SDK.newsShown(true));
            O7SDK.newsClosed(true);
            int shown = i;
            // Each impression is awaited before the next show, so the order of impressions matches
            // the order of shows.
            await(() -> impressions().size() == shown);
        }
        // after the last creative the rotation starts over and goes on
        assertEquals(List.of("/promo/impression/manual1", "/promo/impression/manual2", "/promo/impression/manual1", "/promo/impression/manual2"), impressions());

        // without a policy the first creative is always shown
        grid.getJSONObject("pc").getJSONObject("gC").remove("sP");
        newGrid(grid, grid.getLong("gts") + 1);
        awaitUpdate(MANUAL_READY, YES);
        // Without sP, both further shows give manual1; these shows are not closed, and newsShown
        // still accepts each one.
        for (int i = 5; i <= 6; i++) {
            assertTrue(O7SDK.newsShown(true));
            int shown = i;
            await(() -> impressions().size() == shown);
        }
        assertEquals(List.of("/promo/impression/manual1", "/promo/impression/manual1"), impressions().subList(4, 6));
    }

    @Test
    public void precacheStrategyDecidesWhatIsDownloadedBeforeTheNewsIsReady() throws Exception {
        JSONObject grid = grid();
        // pS first with mCP 1 limits precaching to the first creative before the auto news is
        // ready.
        withTwoCreatives(grid, "nC").put("pS", "first").put("mCP", 1);
        serveGrid(grid);
        startApp();
        awaitUpdate(AUTO_READY, YES);
        idle();
        assertTrue(requested("/promo/auto1.png").getAsBoolean());
        assertFalse(requested("/promo/auto2.png").getAsBoolean());

        // all on open: the news is ready at once, its creatives are downloaded when it opens
        grid.getJSONObject("pc").getJSONObject("nC").put("pS", "all-on-open");
        // With all-on-open, the second creative is still not requested after the grid arrives; it
        // is fetched after newsShown succeeds.
        newGrid(grid, grid.getLong("gts") + 1);
        assertFalse(requested("/promo/auto2.png").getAsBoolean());
        await(() -> O7SDK.newsShown(false));
        await(requested("/promo/auto2.png"));
    }

    @Test
    public void shownNewsExpiresUnlessTheGridIsNewer() throws Exception {
        startApp();
        awaitUpdate(AUTO_READY, YES);
        O7SDK.newsShown(false);
        O7SDK.newsClosed(false);
        CPC.update();

        // the next start keeps the same grid: the news was shown and is not offered again
        UnityPlayer.messages.clear();
        // The second start of MainActivity keeps the same grid, and since the news was already
        // shown, its ready field reads NO_CHANGE and it cannot be shown.
        startApp();
        await(() -> UnityPlayer.messages.contains("Game.BackendConfiguration(1)"));
        idle();
        assertEquals(NO_CHANGE, (CPC.update() >> AUTO_READY) & 3);
        assertFalse(O7SDK.newsShown(false));

        JSONObject grid = grid();
        // A newer gts makes the shown news ready again.
        newGrid(grid, grid.getLong("gts") + 1);
        awaitUpdate(AUTO_READY, YES);
    }
}
