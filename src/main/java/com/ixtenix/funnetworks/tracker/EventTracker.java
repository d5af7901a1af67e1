package com.ixtenix.funnetworks.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.talkingfriends.event.EventBus;

/**
 * Tracks the app's analytics session and events.
 */
public class EventTracker {
    static final String PREFS_NAME = "EventTracker";
    static final String KEY_SESSION_END = "sessionEnd";
    static final String SESSION_PREFS_NAME = "prefsEventTrackerKey";
    static final String KEY_SESSION_ID = "prefsSessionIdKey";

    /**
     * Starts a new tracking session, one at each start of the app: its id, one more than the last
     * one, is kept where the news reads it, and the new session is told on the EventBus (-22).
     */
    public static void startSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE);
        int sessionId = prefs.getInt(KEY_SESSION_ID, 0) + 1;
        prefs.edit().putInt(KEY_SESSION_ID, sessionId).apply();
        EventBus.getInstance().fireEvent(-22, sessionId);
    }

    /**
     * Ends the tracking session at once: the end time is written synchronously, because the app may
     * be killed right after (an uncaught exception).
     */
    public static void endSessionDevel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_SESSION_END, System.currentTimeMillis()).commit();
    }
}
