/*
 * Forwards Android-style calls (v, d, i, w, e) to Logger at the matching priority, passing the tag
 * and message on unchanged.
 */
package com.ixtenix.funnetworks.util;

/**
 * Android-style logging calls, routed through {@link Logger}.
 */
public class Log {

    /**
     * No arguments go with the message, so Logger skips formatting and prints any % in it as it
     * is.
     */
    public static void v(String tag, String message) {
        Logger.verbose(tag, message);
    }

    public static void d(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void i(String tag, String message) {
        Logger.info(tag, message);
    }

    public static void w(String tag, String message) {
        Logger.warning(tag, message);
    }

    /**
     * The throwable becomes Logger's last argument, so its stack trace is appended below the
     * message.
     */
    public static void w(String tag, String message, Throwable throwable) {
        Logger.warning(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        Logger.error(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Logger.error(tag, message, throwable);
    }
}
