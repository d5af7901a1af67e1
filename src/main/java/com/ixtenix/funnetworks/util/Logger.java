package com.ixtenix.funnetworks.util;

/**
 * The SDK's logger: a tag, a message that may be a {@link String#format} pattern, and its
 * arguments. A trailing Throwable argument is logged with its stack trace.
 */
public class Logger {

    /** Logs under the SDK's own tag. */
    public static void verbose(String message) {
        log(android.util.Log.VERBOSE, "FunNetworks", message);
    }

    public static void verbose(String tag, String message, Object... args) {
        log(android.util.Log.VERBOSE, tag, message, args);
    }

    public static void debug(String tag, String message, Object... args) {
        log(android.util.Log.DEBUG, tag, message, args);
    }

    /** A message without a tag of its own; logged under the SDK's tag. */
    public static void debug(String message, Object... args) {
        log(android.util.Log.DEBUG, "FunNetworks", message, args);
    }

    public static boolean isDebugEnabled() {
        return android.util.Log.isLoggable("FunNetworks", android.util.Log.DEBUG);
    }

    public static void info(String tag, String message, Object... args) {
        log(android.util.Log.INFO, tag, message, args);
    }

    public static void warning(String tag, String message, Object... args) {
        log(android.util.Log.WARN, tag, message, args);
    }

    public static void error(String tag, String message, Object... args) {
        log(android.util.Log.ERROR, tag, message, args);
    }

    private static void log(int priority, String tag, String message, Object... args) {
        Throwable throwable = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            throwable = (Throwable) args[args.length - 1];
        }
        String text = String.valueOf(message);
        if (args != null && args.length > 0 && text.contains("%")) {
            try {
                text = String.format(text, args);
            } catch (RuntimeException e) {
                // an unmatched pattern is logged as it is
            }
        }
        if (throwable != null) {
            text = text + '\n' + android.util.Log.getStackTraceString(throwable);
        }
        android.util.Log.println(priority, String.valueOf(tag), text);
    }
}
