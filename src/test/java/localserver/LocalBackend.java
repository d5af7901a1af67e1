package localserver;

import android.content.Context;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.VersionCodeManager;

import java.io.IOException;

/**
 * Starts the local server with the backend's files (the grid, the ad provider list, the event
 * sink) and points the app's kept backend host list at it, as a run before this one left it, so
 * no request goes to a host the code names.
 */
public class LocalBackend {

    public static final String GRID_PATH = "/rest/talkingFriends/";

    public static LocalServer start(Context context) throws IOException {
        LocalServer server = new LocalServer().start()
                .serveFile(GRID_PATH, "grid.json")
                .serveFile("/rest/ads/providers/", "providers.json")
                .serve("/rest/events/", "{}");
        FunNetworks.setHplList(context, server.baseUrl());
        VersionCodeManager.onVersionChangeHandled(context);
        return server;
    }
}
