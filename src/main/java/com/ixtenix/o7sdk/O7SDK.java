package com.ixtenix.o7sdk;

import android.app.Activity;

/**
 * The app SDK facade: the start initialises it with the main activity, and the bridges reach the
 * SDK's parts through it.
 */
public class O7SDK {
    private static Activity activity;

    public static void init(Activity mainActivity) {
        activity = mainActivity;
    }
}
