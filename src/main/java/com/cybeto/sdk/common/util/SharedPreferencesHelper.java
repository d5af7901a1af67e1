/*
 * Keeps a few values in one preferences file, opened in the mode that
 * Utils.getMultiProcessPrefMode returns. Every write uses commit, which saves synchronously before
 * returning. A missing value reads as false, 0 or an empty array.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The SDK's small persisted flags: the HTTP fallback switch, the last ping time and the request
 * codes of the alarms it scheduled.
 */
public class SharedPreferencesHelper {

    private static final String PREFS = "bee7CommonPrefs";
    private static final String KEY_FALLBACK = "httpFallbackUrlEnabled";
    private static final String KEY_RETRY_TS = "defaultHttpRetryIntervalTs";
    private static final String KEY_ALARM_CODES = "pendingIntentAlarmsRequestCodes";
    private static final String KEY_ALARM_TS = "pendingIntentAlarmsRequestTs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Utils.getMultiProcessPrefMode());
    }

    public static boolean isHttpFallbackUrlEnabled(Context context) {
        return prefs(context).getBoolean(KEY_FALLBACK, false);
    }

    public static void setHttpFallbackUrlEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_FALLBACK, enabled).commit();
    }

    public static long getDefaultHttpRetryIntervalTimestamp(Context context) {
        return prefs(context).getLong(KEY_RETRY_TS, 0);
    }

    public static void saveDefaultHttpRetryIntervalTimestamp(Context context) {
        // Stores the wall-clock time of the call.
        prefs(context).edit().putLong(KEY_RETRY_TS, System.currentTimeMillis()).commit();
    }

    public static JSONArray getPendingIntentAlarmsRequestCodes(Context context) {
        try {
            // A missing key reads as "[]", and a stored string that does not parse as a JSON array
            // also gives an empty array instead of throwing.
            return new JSONArray(prefs(context).getString(KEY_ALARM_CODES, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static long getPendingIntentAlarmsRequestTs(Context context) {
        return prefs(context).getLong(KEY_ALARM_TS, 0);
    }

    public static void savePendingIntentAlarmsRequestCodes(Context context, JSONArray codes) {
        // The codes and their timestamp are written in one edit, so they are saved together. This
        // timestamp is SystemClock.elapsedRealtime, time since boot, so it cannot be compared with
        // the wall-clock retry timestamp and restarts after a reboot.
        prefs(context).edit().putString(KEY_ALARM_CODES, codes.toString())
                .putLong(KEY_ALARM_TS, SystemClock.elapsedRealtime()).commit();
    }

    public static void clearPendingIntentAlarmsRequestCodes(Context context) {
        // Both keys go in one commit; later reads return the defaults, an empty array and 0.
        prefs(context).edit().remove(KEY_ALARM_CODES).remove(KEY_ALARM_TS).commit();
    }
}
