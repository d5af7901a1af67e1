/*
 * Keeps one shared instance that initializes the SuperAwesome SDK with the application context at
 * most once. init is synchronized, so adapters calling it at the same time cannot initialize it
 * twice.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;

import tv.superawesome.sdk.publisher.AwesomeAds;

public class SuperawesomeManager {

    private static SuperawesomeManager INSTANCE = new SuperawesomeManager();

    private static boolean initialized = false;

    public static SuperawesomeManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Activity activity) {
        if (!initialized) {
            AwesomeAds.init(activity.getApplication(), false);
            initialized = true;
        }
    }
}
