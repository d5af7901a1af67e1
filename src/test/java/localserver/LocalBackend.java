package localserver;

import android.content.Context;

import com.cybeto.sdk.common.util.Utils;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.VersionCodeManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the local server with the backend's files (the grid, the ad provider list, the event
 * sink, the news creatives, the game wall SDK's publisher config and event sink) and points the
 * app's kept backend host list and the SDK's backend override at it, as a run before this one
 * left it, so no request goes to a host the code names.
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
        // the news creatives' images (any image will do) and their impression and click URLs
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
        for (String creative : new String[] {"auto1", "auto2", "manual1", "manual2", "button1", "button2"}) {
            server.serve("/promo/" + creative + ".png", image)
                    .serve("/promo/impression/" + creative, "")
                    .serve("/promo/click/" + creative, "");
        }
        FunNetworks.setHplList(context, server.baseUrl());
        Utils.overrideBackendUrl(context, server.baseUrl());
        VersionCodeManager.onVersionChangeHandled(context);
        return server;
    }
}
