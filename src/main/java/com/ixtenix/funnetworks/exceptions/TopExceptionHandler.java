package com.ixtenix.funnetworks.exceptions;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;

/**
 * Becomes the default handler of uncaught exceptions: it lets its callback close the app safely,
 * then hands the exception on to the handler that was the default before it.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = TopExceptionHandler.class.getSimpleName();

    private final OnTopExceptionCallback callback;
    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public TopExceptionHandler(OnTopExceptionCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
        // The previous default is read before this handler replaces it. Constructing a second
        // handler chains it in front of the first.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.error(TAG, "Uncaught exception on %s", thread.getName(), throwable);
        // The callback runs before the previous handler. If the callback throws, the previous
        // handler is not reached.
        callback.safelyCloseAndFinish();
        // With no previous default, nothing here hands the exception on.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Reports an exception that did not end the app.
     */
    public void reportNonFatal(Throwable throwable) {
        Logger.warning(TAG, "Non-fatal exception in %s", context.getPackageName(), throwable);
    }
}
