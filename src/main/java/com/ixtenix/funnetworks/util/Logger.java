package com.ixtenix.funnetworks.util;

/**
 * The SDK's logger: a tag, a message that may be a {@link String#format} pattern, and its
 * arguments. A trailing Throwable argument is logged with its stack trace.
 */
public class Logger {

    /** The tag of a class: its simple name. */
    public static String createTag(Class<?> clazz) {
        return clazz.getSimpleName();
    }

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
        // Checks the "FunNetworks" tag only; a message logged under another tag is not gated by
        // this.
        return android.util.Log.isLoggable("FunNetworks", android.util.Log.DEBUG);
    }

    public static void info(String tag, String message, Object... args) {
        log(android.util.Log.INFO, tag, message, args);
    }

    public static void warning(String tag, String message, Object... args) {
        log(android.util.Log.WARN, tag, message, args);
    }

    /** A message without a tag of its own; logged under the SDK's tag. */
    public static void error(String message) {
        log(android.util.Log.ERROR, "FunNetworks", message);
    }

    public static void error(String tag, String message, Object... args) {
        log(android.util.Log.ERROR, tag, message, args);
    }

    private static void log(int priority, String tag, String message, Object... args) {
        Throwable throwable = null;
        // The trailing Throwable is taken for the stack trace but also stays among the format
        // arguments, so a pattern can print it too.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            throwable = (Throwable) args[args.length - 1];
        }
        // A null message is logged as "null" rather than failing.
        String text = String.valueOf(message);
        // Formatting runs only with arguments and a "%" in the text, so a literal "%" with no
        // arguments is kept. Example: ("%d ads", 3) gives "3 ads".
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
        // A null tag is logged under the tag "null".
        android.util.Log.println(priority, String.valueOf(tag), text);
    }

    /**
     * @return the lowest priority that the SDK's tag logs (android.util.Log's VERBOSE to ASSERT)
     */
    public static int getLogLevel() {
        int level = android.util.Log.VERBOSE;
        // Walks up from VERBOSE (2) to the first loggable level; when none below ASSERT is
        // loggable, ASSERT (7) is returned.
        while (level < android.util.Log.ASSERT && !android.util.Log.isLoggable("FunNetworks", level)) {
            level++;
        }
        return level;
    }

    /** Logging to a file is a debugging aid that this build leaves off. */
    public static boolean shouldLogToFile() {
        return false;
    }

    public static void writeToFile(String tag, String message) {
        writeToFile(tag, message, null);
    }

    /** Appends the line to funnetworks.log in the temporary folder. */
    public static void writeToFile(String tag, String message, Throwable throwable) {
        // Each entry ends with a newline so appended entries stay apart; a stack trace follows on
        // its own lines.
        String line = tag + ": " + message
                + (throwable == null ? "" : '\n' + android.util.Log.getStackTraceString(throwable)) + '\n';
        // true opens the file for appending, so entries pile up across calls and runs; nothing
        // here trims it.
        try (java.io.FileWriter writer = new java.io.FileWriter(
                new java.io.File(System.getProperty("java.io.tmpdir"), "funnetworks.log"), true)) {
            writer.write(line);
        } catch (java.io.IOException e) {
            // A failed write is reported to logcat and never thrown to the caller.
            android.util.Log.w("FunNetworks", "Log file not written", e);
        }
    }
}
