/*
 * Keeps a handler in static state that postNonFatalException forwards each throwable to, so
 * setTopExceptionHandler must run before any report.
 */
package com.ixtenix.funnetworks.exceptions;

import android.content.Context;

/**
 * Reports exceptions that the app survived, through the app's {@link TopExceptionHandler}.
 */
public class NonFatalReporting {
    private static Context context;
    private static TopExceptionHandler topExceptionHandler;

    public static void setContext(Context context) {
        NonFatalReporting.context = context;
    }

    public static void setTopExceptionHandler(TopExceptionHandler handler) {
        topExceptionHandler = handler;
    }

    /**
     * The handler logs the throwable as a warning tagged with the app's package name, and the
     * caller goes on running.
     */
    public static void postNonFatalException(Throwable throwable) {
        topExceptionHandler.reportNonFatal(throwable);
    }
}
