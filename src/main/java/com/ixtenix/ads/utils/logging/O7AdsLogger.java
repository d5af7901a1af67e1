/*
 * Wraps android.util.Log with a level gate taken from Logger.getLogLevel(), prefixes each message
 * with the caller's file, line and method, and mirrors it to a file when Logger allows. Each level
 * has three overloads that chain inward: message-only uses this instance's tag prefix, and
 * tag-plus-message passes a null error. Instances come from O7AdsLoggerFactory through the
 * package-private constructor.
 */
package com.ixtenix.ads.utils.logging;

import android.support.annotation.Nullable;
import android.util.Log;

import com.ixtenix.funnetworks.util.Logger;

public class O7AdsLogger {

    public static final String TAG = "O7AdsLogger";
    private static final String PREFIX = "O7AdsSdk";

    private String mObjectTag;
    private String mObjectTagSuffix = "";

    /*package*/ O7AdsLogger(String tag) {
        mObjectTag = tag;
    }

    /**
     * Only the message-only overloads see the suffix, since only they build their tag through
     * getTagPrefix.
     */
    public void setTagSuffix(String suffix) {
        mObjectTagSuffix = suffix;
    }

    // VERBOSE

    public void verbose(String msg) {
        verbose(getTagPrefix(), msg);
    }

    public void verbose(String tag, String msg) {
        verbose(tag, msg, null);
    }

    public void verbose(String tag, String msg,  @Nullable Throwable error) {
        // Android's level constants rise from VERBOSE to ERROR, so a configured level of Log.INFO
        // drops verbose and debug calls and lets info and above through.
        if (Logger.getLogLevel() <= Log.VERBOSE) {
            msg = formatTrace(msg);
            if (error == null) {
                Log.v(tag, msg);
            } else {
                Log.v(tag, msg, error);
            }

            // The file copy receives the already formatted message, with the caller location
            // included.
            logToFileMaybe(tag, msg, error);
        }
    }


    // DEBUG

    public void debug(String msg) {
        debug(getTagPrefix(), msg);
    }


    public void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public void debug(String tag, String msg,  @Nullable Throwable error) {
        if (Logger.getLogLevel() <= Log.DEBUG) {
            msg = formatTrace(msg);
            if (error == null) {
                Log.d(tag, msg);
            } else {
                Log.d(tag, msg, error);
            }

            logToFileMaybe(tag, msg, error);
        }
    }

    // INFO

    public void info(String msg) {
        info(getTagPrefix(), msg);
    }


    public void info(String tag, String msg) {
        info(tag, msg, null);
    }

    public void info(String tag, String msg,  @Nullable Throwable error) {
        if (Logger.getLogLevel() <= Log.INFO) {
            msg = formatTrace(msg);
            if (error == null) {
                Log.i(tag, msg);
            } else {
                Log.i(tag, msg, error);
            }

            logToFileMaybe(tag, msg, error);
        }
    }

    // WARNING

    public void warning(String msg) {
        warning(getTagPrefix(), msg);
    }


    public void warning(String tag, String msg) {
        warning(tag, msg, null);
    }

    public void warning(String tag, String msg,  @Nullable Throwable error) {
        if (Logger.getLogLevel() <= Log.WARN) {
            msg = formatTrace(msg);
            if (error == null) {
                Log.w(tag, msg);
            } else {
                Log.w(tag, msg, error);
            }

            logToFileMaybe(tag, msg, error);
        }
    }

    // Error

    public void error(String msg) {
        error(getTagPrefix(), msg);
    }


    public void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public void error(String tag, String msg,  @Nullable Throwable error) {
        if (Logger.getLogLevel() <= Log.ERROR) {
            msg = formatTrace(msg);

            if (error == null) {
                Log.e(tag, formatTrace(msg));
            } else {
                Log.e(tag, formatTrace(msg), error);
            }

            logToFileMaybe(tag, msg, error);
        }
    }


    /**
     * Chooses the two- or three-argument writeToFile, so a null error is never passed on.
     */
    private void logToFileMaybe(String tag, String msg,  @Nullable Throwable error) {
        if (Logger.shouldLogToFile()) {
            if (error == null) {
                Logger.writeToFile(tag, msg);
            } else {
                Logger.writeToFile(tag, msg, error);
            }
        }
    }

    /**
     * The index 3 is only a fallback for when every stack frame belongs to this class; normally
     * the loop below picks the caller.
     */
    private static String formatTrace(String msg) {
        return formatTrace(msg, 3); // Min index in stackTrace array is 3 - ( problems of O7AdsLogger based on depth of function calls)
    }

    private static String formatTrace(String msg, int index) {
        Throwable stackTracer = new Throwable();
        StackTraceElement trace = null;
        for(StackTraceElement element : stackTracer.getStackTrace()) {
            if (element.getClassName().equals(O7AdsLogger.class.getName())) {
                continue;
            }

            trace = element;
            break;
        }

        if (trace == null) {
            // Math.min clamps the index to the last frame, so a short stack cannot index past the
            // array.
            trace = stackTracer.getStackTrace()[Math.min(index, stackTracer.getStackTrace().length - 1)];
        }
        return "[(" + trace.getFileName() + ":" + trace.getLineNumber() + "): " + trace.getMethodName() + "()]: " + msg;
    }

    /**
     * With tag "AgeGateInfo" and suffix "#2" this yields "[O7AdsSdk]:[AgeGateInfo#2]"; with the
     * default empty suffix the tag stands alone.
     */
    private String getTagPrefix() {
        return "[" + PREFIX + "]:[" + mObjectTag + mObjectTagSuffix + "]";
    }
}
