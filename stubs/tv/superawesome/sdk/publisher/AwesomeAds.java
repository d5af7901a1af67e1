package tv.superawesome.sdk.publisher;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for SuperAwesome's SDK entry point (not the real SDK). It also plays the ad server:
 * each request ("placement", " test" in test mode) is recorded in {@link #requests} and answered
 * on the main looper with a fill, unless a test sets {@link #answerNoFill}.
 */
public class AwesomeAds {

    /** Set by a test so that every load answers no-fill. */
    public static boolean answerNoFill;

    /** The requests the ad server got, oldest first. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public static void init(Application application, boolean loggingEnabled) {
    }

    /** Records the request and reports loaded or empty to the listener. */
    static void answerLoad(final int placementId, boolean testMode, final SAInterface listener) {
        requests.add(placementId + (testMode ? " test" : ""));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(placementId, answerNoFill ? SAEvent.adEmpty : SAEvent.adLoaded);
            }
        }, 100);
    }

    /** Reports each event of a show in turn. */
    static void play(final int placementId, final SAInterface listener, final SAEvent... events) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (SAEvent event : events) {
                    listener.onEvent(placementId, event);
                }
            }
        });
    }
}
