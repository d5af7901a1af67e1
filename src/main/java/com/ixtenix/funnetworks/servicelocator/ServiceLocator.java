package com.ixtenix.funnetworks.servicelocator;

import android.app.Application;

/**
 * Holds the application, so that services can be created without an activity.
 */
public class ServiceLocator {
    private static Application application;

    public static void onApplicationCreate(Application app) {
        // Kept in a static field, so it lives as long as the process.
        application = app;
    }
}
