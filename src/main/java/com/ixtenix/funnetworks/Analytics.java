/*
 * Static analytics entry points for sessions, logged events and timed events. Their bodies are
 * empty, so calls from the app have no effect and keep no state.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;

import java.util.Map;

// No-op implementation; every call does nothing
public class Analytics {
    public static void createSessionNotifier(Activity activity) { }

    public static void startSession(final Activity activity, String mojivuJson, boolean forceCreate) { }

    public static void endSession(Activity activity) {
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {

    }

    /**
     * The key/value arguments are neither paired nor checked, so an odd count raises no error.
     */
    public static void logEvent(String eventName, Object... keyValues) {
    }

    public static void logEvent(String eventName, boolean timed, Object... keyValues) {
    }

    public static void logEvent(String eventName, boolean timed, Map<String, String> parameters) {
    }

    public static void startTimedEvent(String eventName, Object... keyValues) {
    }

    public static void endTimedEvent(String eventName) {
    }

}
