package com.ixtenix.funnetworks.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.talkingfriends.event.EventBus;

/**
 * Tracks the app's analytics session and events. Each event (its id, group and parameters) is
 * queued on the BigQuery tracker, which sends the queue in a batch to the grid's event URLs when
 * the events are published.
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
        // A missing id reads as 0, so the first session is 1.
        int sessionId = prefs.getInt(KEY_SESSION_ID, 0) + 1;
        // apply updates the in-memory value at once; the disk write follows in the background.
        prefs.edit().putInt(KEY_SESSION_ID, sessionId).apply();
        // The event carries the new session id.
        EventBus.getInstance().fireEvent(-22, sessionId);
    }

    private final Activity activity;
    private final BigQueryTracker bigQueryTracker;

    /**
     * Tracks on the grid's BigQuery tracker.
     */
    public EventTracker(Activity activity) {
        this(activity, GridManager.getBigQueryTracker());
    }

    public EventTracker(Activity activity, BigQueryTracker bigQueryTracker) {
        this.activity = activity;
        this.bigQueryTracker = bigQueryTracker;
    }

    public void logEvent(EventTrackerCommonEvents.CommonEvent event, String... keyValues) {
        logEvent(event.eventId, event.groupId, keyValues);
    }

    public void logEvent(String eventId, String groupId, String... keyValues) {
        logEvent(eventId, groupId, true, keyValues);
    }

    /**
     * keyValues are flat key/value pairs (p1 to p5, res, data). The events are sent one by one:
     * splitting them by minute is left to the backend.
     */
    public void logEvent(String eventId, String groupId, boolean splitByMinute, String... keyValues) {
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder(groupId, null).set("eid", eventId);
        // Reads two at a time; an odd last key without a value is ignored, e.g. ("p1", "a", "p2")
        // sets only p1.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            builder.set(keyValues[i], keyValues[i + 1]);
        }
        // Only queued here; publishEvents does the sending.
        bigQueryTracker.addEvent(builder.build(activity));
    }

    /**
     * Sends the logged events in a batch when trySend; force sends them even if the tracker would
     * wait for more.
     */
    public void publishEvents(boolean trySend, boolean force) {
        bigQueryTracker.sendEventsToBackend(trySend, force);
    }

    /**
     * Ends the tracking session at once: the end time is written synchronously, because the app may
     * be killed right after (an uncaught exception).
     */
    public static void endSessionDevel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit, unlike apply, blocks until the value is on disk.
        prefs.edit().putLong(KEY_SESSION_END, System.currentTimeMillis()).commit();
    }
}
