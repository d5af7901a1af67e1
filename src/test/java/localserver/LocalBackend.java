package localserver;

import android.content.Context;

import com.cybeto.sdk.common.util.Utils;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.VersionCodeManager;

import java.io.IOException;

/**
 * Starts the local server with the backend's files (the grid, the ad provider list, the event
 * sink, the game wall SDK's publisher config and event sink) and points the app's kept backend host
 * list and the SDK's backend override at it, as a run before this one left it, so
 * no request goes to a host the code names.
 */
public class LocalBackend {

    public static final String GRID_PATH = "/rest/talkingFriends/";

    public static LocalServer start(Context context) throws IOException {
        LocalServer server = new LocalServer().start()
                .serveFile(GRID_PATH, "grid.json")
                .serveFile("/rest/ads/providers/", "providers.json")
                .serve("/rest/events/", "{}")
                .serveFile("/rest/publisher/v4/devices/", "bee7_config.json")
                .serve("/rest/event/v3/events/", "{}");
        FunNetworks.setHplList(context, server.baseUrl());
        Utils.overrideBackendUrl(context, server.baseUrl());
        VersionCodeManager.onVersionChangeHandled(context);
        return server;
    }
}
