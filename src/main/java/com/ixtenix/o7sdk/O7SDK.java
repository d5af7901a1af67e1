package com.ixtenix.o7sdk;

import android.app.Activity;

import com.ixtenix.funnetworks.push.PushHandler;

/**
 * The app SDK facade: the start initialises it with the main activity, and the bridges reach the
 * SDK's parts through it.
 */
public class O7SDK {
    private static Activity activity;

    public static void init(Activity mainActivity) {
        activity = mainActivity;
    }

    /** The result comes back on the EventBus: -900 subscribed, -901 not subscribed. */
    public static void subscribeToPushNotifications(Activity activity) {
        PushHandler.subscribe(activity);
    }

    public static void unsubscribeToPushNotifications(Activity activity) {
        PushHandler.unsubscribe(activity);
    }
}
