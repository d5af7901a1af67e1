package com.ixtenix.ads.adapters;

import static org.junit.Assert.assertTrue;

import com.ixtenix.talkingtomjetski2.MainActivity;

import localserver.LocalBackend;
import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

/** Starts the app on a grid whose provider list of one format names the given networks. */
class NetworkGrid {

    /**
     * @param providers pairs of the network's id and its grid parameters (JSON)
     * @return the main activity, once the grid has been read
     */
    static MainActivity start(String listName, String... providers) throws Exception {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < providers.length; i += 2) {
            String entry = providers[i] + "-1:{\"d\":{\"iT\":\"sdk\",\"iD\":{\"pI\":\"" + providers[i] + "\"}},\"p\":" + providers[i + 1] + "}";
            list.append(list.length() == 0 ? "" : ",").append('"').append(entry.replace("\"", "\\\"")).append('"');
        }
        LocalServer server = LocalBackend.start(RuntimeEnvironment.getApplication());
        String grid = new String(Files.readAllBytes(Paths.get("stubs/localserver/grid-ads.json")), StandardCharsets.UTF_8);
        server.serve(LocalBackend.GRID_PATH, grid.replace("${baseUrl}", server.baseUrl())
                .replaceFirst("\"adRewardsProviders\": \\[[^\\]]*\\]", Matcher.quoteReplacement("\"" + listName + "\": [" + list + "]")));
        return startApp();
    }

    /** Starts the app on one of the local server's grid files. */
    static MainActivity startOn(String gridFile) throws Exception {
        LocalBackend.start(RuntimeEnvironment.getApplication()).serveFile(LocalBackend.GRID_PATH, gridFile);
        return startApp();
    }

    private static MainActivity startApp() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getFileStreamPath("jsonResponse").exists();
            }
        });
        // the grid's providers reach their managers after the file is kept
        final long settled = System.currentTimeMillis() + 500;
        await(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > settled;
            }
        });
        return activity;
    }

    /** Runs the app until the list holds the item. */
    static void await(final List<String> list, final String item) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (list) {
                    return list.contains(item);
                }
            }
        });
        assertTrue(item + " in " + list, list.contains(item));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
