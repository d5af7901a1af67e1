/*
 * Formats log messages with MessageFormat only when arguments are given, and passes them to
 * Android's Log at the matching level.
 */
package com.cybeto.sdk.common.util;

import android.util.Log;

import java.text.MessageFormat;

/**
 * The SDK's log: messages are MessageFormat patterns ({0}, {1}...) formatted only when logged.
 */
public class Logger {

    public static boolean isDebugLevel() {
        // Always returns true.
        return true;
    }

    private static String format(String message, Object... args) {
        // Without arguments the message is logged exactly as written, braces and quotes included.
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            // Single quotes are doubled so they print as written instead of opening a quoted
            // section: "can't load {0}" with "x" gives "can't load x". A malformed pattern such as
            // "{a}" makes MessageFormat throw, and the raw message is logged instead.
            return MessageFormat.format(message.replace("'", "''"), args);
        } catch (IllegalArgumentException e) {
            return message;
        }
    }

    public static void debug(String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    public static void debug(String tag, Throwable t, String message, Object... args) {
        Log.d(tag, format(message, args), t);
    }

    public static void warn(String tag, String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    public static void error(String tag, Throwable t, String message, Object... args) {
        Log.e(tag, format(message, args), t);
    }
}
