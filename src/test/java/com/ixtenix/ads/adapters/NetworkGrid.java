package com.ixtenix.ads.adapters;

import com.ixtenix.talkingtomjetski2.MainActivity;

import localserver.LocalBackend;
import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;

/** Starts the app on a grid whose provider list of one format names the given networks. */
class NetworkGrid {

    /**
     * @param providers pairs of the network's id and its grid parameters (JSON)
     * @return the main activity, once the grid has been read
     */
    static MainActivity start(String listName, String... providers) throws Exception {
        StringBuilder list = new StringBuilder();
        // The providers come in pairs of id and parameters. An odd count throws
        // ArrayIndexOutOfBoundsException at providers[i + 1].
        for (int i = 0; i < providers.length; i += 2) {
            // The entry id is the network id plus "-1", for example "vungle" becomes "vungle-1",
            // which is the id the reward events carry.
            String entry = providers[i] + "-1:{\"d\":{\"iT\":\"sdk\",\"iD\":{\"pI\":\"" + providers[i] + "\"}},\"p\":" + providers[i + 1] + "}";
            // Each entry is a JSON string that holds JSON, so its quotes are escaped. Entries are
            // separated by commas.
            list.append(list.length() == 0 ? "" : ",").append('"').append(entry.replace("\"", "\\\"")).append('"');
        }
        LocalServer server = LocalBackend.start(RuntimeEnvironment.getApplication());
        // The first adRewardsProviders array is replaced by a list under listName. The pattern
        // assumes that array holds no "]". quoteReplacement keeps "\" and "$" in the list from
        // being read as group references.
        server.serve(LocalBackend.GRID_PATH, LocalBackend.file(server, "grid-ads.json")
                .replaceFirst("\"adRewardsProviders\": \\[[^\\]]*\\]", Matcher.quoteReplacement("\"" + listName + "\": [" + list + "]")));
        return startApp();
    }

    /** Starts the app on one of the local server's grid files. */
    static MainActivity startOn(String gridFile) throws Exception {
        LocalBackend.start(RuntimeEnvironment.getApplication()).serveFile(LocalBackend.GRID_PATH, gridFile);
        return startApp();
    }

    private static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBackend.awaitGrid(activity);
        return activity;
    }
}
