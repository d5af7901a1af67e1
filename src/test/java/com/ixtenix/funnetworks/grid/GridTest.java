/*
 * Starts MainActivity against the local backend and checks the grid download from the app's side:
 * the request it sends, what it stores in preferences and files, which host it settles on, and how
 * it reacts to a server-issued uid, to client and server errors, and to a grid without a gts key.
 * Each test sets up the server's answers first, then starts the app and waits for a
 * Game.BackendConfiguration message. That message is awaited as 1 after a download that succeeds
 * and as 0 after the client error. The server is stopped after every test.
 */
package com.ixtenix.funnetworks.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static localserver.LocalBackend.await;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.o7sdk.GridHelper;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.welletec.o7bridge.CFC;

import localserver.LocalBackend;
import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * The grid download at the start, against the local backend server.
 */
@RunWith(RobolectricTestRunner.class)
public class GridTest {
    private static final String CONFIGURED = "Game.BackendConfiguration(1)";
    private static final String DISABLED = "Game.BackendConfiguration(0)";

    private Context context;
    private LocalServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = LocalBackend.start(context);
        UnityPlayer.messages.clear();
        // Sets the monitor name to Game, which matches the Game. prefix of the messages awaited
        // below.
        CFC.setMonitor("Game");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private List<LocalServer.Request> gridRequests(String path) {
        return server.requests().stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    /**
     * Returns grid.json as the server holds it, with key removed when value is null and set
     * otherwise; for example, gridWith("gts", null) gives the same grid without its gts entry.
     */
    private String gridWith(String key, Object value) throws Exception {
        JSONObject grid = new JSONObject(LocalBackend.file(server, "grid.json"));
        if (value == null) {
            grid.remove(key);
        } else {
            grid.put(key, value);
        }
        return grid.toString();
    }

    @Test
    public void startDownloadsStoresAndAnnouncesTheGrid() throws Exception {
        AtomicReference<String> handedOn = new AtomicReference<>();
        // The callback is registered before the app starts so it cannot be missed, and it copies
        // the grid text the helper holds at that moment.
        O7SDK.registerGridHelperCallback(() -> handedOn.set(GridHelper.getInstance().getGridFileContents()));
        startApp();
        await(UnityPlayer.messages, CONFIGURED);

        // The first download goes out as a POST whose query names the current uid,
        // lastGridDownload=0 and rR=NONE.
        LocalServer.Request request = gridRequests(LocalBackend.GRID_PATH).get(0);
        assertEquals("POST", request.method);
        assertTrue(request.query.contains("uid=" + FunNetworks.getUID()));
        assertTrue(request.query.contains("lastGridDownload=0"));
        assertTrue(request.query.contains("rR=NONE"));

        SharedPreferences prefs = context.getSharedPreferences(GridManager.PREFS, 0);
        // The gts value is kept in the grid preferences and matches the one in the stored response
        // file, while lastGridDownload is set to a positive time.
        assertEquals(1765584000000L, prefs.getLong("gts", 0));
        assertTrue(prefs.getLong("lastGridDownload", 0) > 0);
        assertEquals(new JSONObject(Util.retrieveData(context, GridManager.FILE_JSON_RESPONSE)).getLong("gts"), 1765584000000L);
        // The single working host becomes the app's base URL.
        assertEquals(server.baseUrl(), FunNetworks.getBaseUrl(context));

        await(() -> handedOn.get() != null);
        assertTrue(handedOn.get().contains("\"gts\""));

        // the consent block is kept
        assertTrue(ConsentTool.getInstance(context).isGdprCountry());
        assertTrue(context.getSharedPreferences("consent", 0).getString("iGC", "").contains("ADMOB"));

        // the ad providers get the grid's order
        AtomicReference<String> providers = new AtomicReference<>();
        // gridCheck hands the stored grid's providers to the callback in the grid's order, with
        // adx-1 first and a mopub-1 entry after it.
        O7SDK.getGridManager().setAdProvidersCallback((adProviders, isNewGrid) -> providers.set(adProviders));
        O7SDK.getGridManager().gridCheck();
        await(() -> providers.get() != null);
        assertTrue(providers.get(), providers.get().startsWith("[\"adx-1:") && providers.get().contains("\"mopub-1:"));
    }

    @Test
    public void periodicAdListDownloadStoresTheProviders() throws Exception {
        startApp();
        await(UnityPlayer.messages, CONFIGURED);
        AtomicBoolean stored = new AtomicBoolean();
        // Waits for the callback passed first, which the download calls once the providers are
        // stored.
        GridManager.periodicAdListDownloadMaybe(() -> stored.set(true), activity, true, null);
        await(stored::get);

        // The provider list is fetched with a GET carrying sT=ADS, and its body is saved under
        // periodicAdResponse.
        LocalServer.Request request = gridRequests("/rest/ads/providers/").get(0);
        assertEquals("GET", request.method);
        assertTrue(request.query.contains("sT=ADS"));
        assertTrue(Util.retrieveData(context, "periodicAdResponse").contains("fullPageAdProviders"));
    }

    @Test
    public void generatedUidRetriesUnderTheNewUid() throws Exception {
        // The grid reply carries generatedUid, so the app is expected to request the grid a second
        // time.
        server.serve(LocalBackend.GRID_PATH, gridWith("generatedUid", "uid-from-grid"));
        startApp();
        await(() -> gridRequests(LocalBackend.GRID_PATH).size() >= 2);

        List<LocalServer.Request> requests = gridRequests(LocalBackend.GRID_PATH);
        // Only the retry uses the new uid, and it still sends lastGridDownload=0.
        assertFalse(requests.get(0).query.contains("uid=uid-from-grid"));
        assertTrue(requests.get(1).query.contains("uid=uid-from-grid"));
        assertTrue(requests.get(1).query.contains("lastGridDownload=0"));
        assertEquals("uid-from-grid", FunNetworks.getUID());
    }

    @Test
    public void clientErrorStopsTheDownloadAndDisablesTheBackend() throws Exception {
        // Two hosts are configured, with the failing one first, and the 403 answer from /gone is
        // expected to end the download there.
        FunNetworks.setHplList(context, server.baseUrl() + "/gone," + server.baseUrl());
        server.fail("/gone" + LocalBackend.GRID_PATH, 403);
        startApp();
        await(UnityPlayer.messages, DISABLED);
        // the failed download is over, so a later grid check may start a new one
        await(() -> !GridManager.isDownloading());

        // endsWith counts grid requests to both hosts, so a single request shows that the second
        // host was never asked.
        assertEquals(1, server.requests().stream().filter(r -> r.path.endsWith(LocalBackend.GRID_PATH)).count());
        assertFalse(context.getSharedPreferences(GridManager.PREFS, 0).contains("gts"));
    }

    @Test
    public void failingHostFallsBackToTheNextOne() throws Exception {
        FunNetworks.setHplList(context, server.baseUrl() + "/down," + server.baseUrl());
        // A 500 from the first host is retried once, as the two requests to /down show, before the
        // app moves on to the next host and keeps it as its base URL.
        server.fail("/down" + LocalBackend.GRID_PATH, 500);
        startApp();
        await(UnityPlayer.messages, CONFIGURED);

        assertEquals(2, gridRequests("/down" + LocalBackend.GRID_PATH).size());
        assertEquals(1, gridRequests(LocalBackend.GRID_PATH).size());
        assertEquals(server.baseUrl(), FunNetworks.getBaseUrl(context));
    }

    @Test
    public void gridWithoutTimestampIsStillStored() throws Exception {
        server.serve(LocalBackend.GRID_PATH, gridWith("gts", null));
        startApp();
        await(UnityPlayer.messages, CONFIGURED);

        // Without gts nothing is written under that key, yet the response file is still saved.
        assertFalse(context.getSharedPreferences(GridManager.PREFS, 0).contains("gts"));
        assertNotNull(Util.retrieveData(context, GridManager.FILE_JSON_RESPONSE));
    }
}
