package localserver;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ixtenix.ads.s2s.javascript.S2SBannerJSBridgeImpl;
import com.ixtenix.ads.s2s.javascript.S2SBaseJSBridgeImpl;
import com.ixtenix.ads.s2s.javascript.S2SFullpageJSBridgeImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The S2S templates' script (stubs/localserver/templates): Robolectric's WebView runs no
 * JavaScript, so this makes a loaded template's calls into its o7s2s bridge as the script does. A
 * banner template sets its click tracker, gets the MRAID creative and stores it processed; a clip
 * template gets the VAST document and stores it, and answers the video screen's calls.
 */
public class S2STemplateScript {
    /**
     * Bridges whose script has run; weak, so a bridge the app drops is not kept alive by this set.
     */
    private static final Set<Object> ran = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    /**
     * The last web view URL answered for each bridge, so one call is answered once.
     */
    private static final Map<Object, String> answered = new WeakHashMap<Object, String>();

    /**
     * Runs the script of each template that the app has loaded since the last call, and a clip's
     * answers to the app's calls: playerStopped() (the video has played) enables the close button,
     * finish() (the video screen has closed) finishes the ad.
     */
    public static void runLoaded(LocalServer server) throws Exception {
        Field webView = S2SBaseJSBridgeImpl.class.getDeclaredField("webView");
        webView.setAccessible(true);
        for (S2SBaseJSBridgeImpl bridge : loaded()) {
            // The first time a bridge is seen its script runs; on later calls only a clip's calls
            // are answered.
            if (ran.add(bridge)) {
                run(bridge, server);
            } else if (bridge instanceof S2SFullpageJSBridgeImpl) {
                String call = shadowOf((WebView) webView.get(bridge)).getLastLoadedUrl();
                // getLastLoadedUrl() keeps returning the last URL, so a call equal to the one
                // answered before is skipped; null means nothing has been loaded yet.
                if (call == null || call.equals(answered.put(bridge, call))) {
                    continue;
                } else if (call.equals("javascript:playerStopped();")) {
                    ((S2SFullpageJSBridgeImpl) bridge).enableCloseButton();
                } else if (call.equals("javascript:finish();")) {
                    ((S2SFullpageJSBridgeImpl) bridge).finish();
                }
            }
        }
    }

    /** The bridges the app keeps pinned while their templates run. */
    @SuppressWarnings("unchecked")
    public static Set<Object> pinned() throws Exception {
        Field pinned = S2SBaseJSBridgeImpl.class.getDeclaredField("jsInterfaces");
        pinned.setAccessible(true);
        return (Set<Object>) pinned.get(null);
    }

    /** The pinned bridges whose template the app has loaded into its web view. */
    public static List<S2SBaseJSBridgeImpl> loaded() throws Exception {
        List<S2SBaseJSBridgeImpl> loaded = new ArrayList<>();
        // Iterates over a copy: running a script runs the app, which may change the pinned set.
        for (Object bridge : new ArrayList<>(pinned())) {
            // A bridge counts as loaded once its user agent is set.
            if (((S2SBaseJSBridgeImpl) bridge).getUserAgent() != null) {
                loaded.add((S2SBaseJSBridgeImpl) bridge);
            }
        }
        return loaded;
    }

    /** The template's script: the ad server's answer goes to the app as the ad. */
    public static void run(S2SBaseJSBridgeImpl bridge, LocalServer server) {
        if (bridge instanceof S2SBannerJSBridgeImpl) {
            bridge.setClickTrackers(new String[] {server.baseUrl() + "/track/banner-click"});
            String body = get(bridge, server.baseUrl() + "/mraid.html");
            if (body != null) {
                bridge.storeAd("MRAID", bridge.processHtml(body));
            }
        } else {
            String body = get(bridge, server.baseUrl() + "/vast.xml");
            if (body != null) {
                bridge.storeAd("VAST", body);
            }
        }
    }

    /**
     * o7s2s.get(url, next): the bridge fetches, calls next(), which reads the status, headers and
     * body; null unless the status is 200 (the bridge has reported the failure).
     */
    private static String get(S2SBaseJSBridgeImpl bridge, String url) {
        // "next" is the callback name; the bridge hands its results back through getResult().
        bridge.get(url, "next");
        long end = System.currentTimeMillis() + 10000;
        List<String> results = new ArrayList<>();
        // Three results are awaited, status, headers and body, for at most 10 s of real time.
        while (results.size() < 3 && System.currentTimeMillis() < end) {
            LocalBackend.runFor(50);
            String result = bridge.getResult();
            if (result != null) {
                results.add(result);
            }
        }
        // The body is the third result; fewer than three, or a first without 200, gives null.
        return results.size() == 3 && results.get(0).contains("200") ? results.get(2) : null;
    }
}
