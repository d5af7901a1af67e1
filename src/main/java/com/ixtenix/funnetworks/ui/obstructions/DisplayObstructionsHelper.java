package com.ixtenix.funnetworks.ui.obstructions;

import android.app.Application;

/**
 * Keeps the display obstructions (cutouts) of the app's windows and the safe area they leave.
 */
public class DisplayObstructionsHelper {
    private static Application application;

    public static void onApplicationCreate(Application app) {
        application = app;
    }
}
