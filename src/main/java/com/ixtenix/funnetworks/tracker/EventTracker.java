package com.ixtenix.funnetworks.tracker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tracks the app's analytics session and events.
 */
public class EventTracker {
    static final String PREFS_NAME = "EventTracker";
    static final String KEY_SESSION_END = "sessionEnd";

    /**
     * Ends the tracking session at once: the end time is written synchronously, because the app may
     * be killed right after (an uncaught exception).
     */
    public static void endSessionDevel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_SESSION_END, System.currentTimeMillis()).commit();
    }
}
