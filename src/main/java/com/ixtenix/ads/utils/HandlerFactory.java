/*
 * Builds Android Handlers: each background handler runs on its own newly started HandlerThread,
 * and the UI handler posts to the main looper.
 */
package com.ixtenix.ads.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class HandlerFactory {

    public static Handler createHandler(String handlerName) {
        HandlerThread handlerThread = new HandlerThread(handlerName);
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        handlerThread.start();

        Handler tempHandler = new Handler(handlerThread.getLooper());

        return tempHandler;
    }

    /**
     * Each call starts a new thread, even when the same class is passed twice.
     */
    public static Handler createHandler(Class cls) {
        String threadName = cls.getSimpleName() + "Thread";
        return createHandler(threadName);
    }

    public static Handler createUiHandler() {
        return new Handler(Looper.getMainLooper());
    }

}
