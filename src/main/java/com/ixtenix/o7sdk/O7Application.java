/*
 * Application subclass that, when the process is created, builds the top-level exception handler,
 * hands the application to ServiceLocator and DisplayObstructionsHelper, and registers the handler
 * and the application context with NonFatalReporting.
 */
package com.ixtenix.o7sdk;

import android.app.Application;

import com.ixtenix.funnetworks.exceptions.NonFatalReporting;
import com.ixtenix.funnetworks.exceptions.OnTopExceptionCallback;
import com.ixtenix.funnetworks.exceptions.TopExceptionHandler;
import com.ixtenix.funnetworks.servicelocator.ServiceLocator;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;

public class O7Application extends Application{

    /**
     * Static so getTopExceptionHandler works without an instance; null until onCreate runs.
     */
    private static TopExceptionHandler mTopExceptionHandler;

    /**
     * Set once, when this class is initialized.
     */
    public static final long startupTime = System.currentTimeMillis();


    @Override
    public void onCreate() {
        super.onCreate();

        // Built first so that it exists when it is handed to NonFatalReporting below.
        mTopExceptionHandler = new TopExceptionHandler(new OnTopExceptionCallback() {
            @Override
            public void safelyCloseAndFinish() {
                // call endSession before the exception causes the killing of the application
                EventTracker.endSessionDevel(getApplicationContext());
            }
        }, this);

        ServiceLocator.onApplicationCreate(this);
        NonFatalReporting.setContext(getApplicationContext());
        NonFatalReporting.setTopExceptionHandler(mTopExceptionHandler);

        DisplayObstructionsHelper.onApplicationCreate(this);
    }

    /**
     * Returns null if onCreate has not run yet.
     */
    public static TopExceptionHandler getTopExceptionHandler() {
        return mTopExceptionHandler;
    }

}
