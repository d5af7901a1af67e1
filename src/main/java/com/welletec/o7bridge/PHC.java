/*
 * Tracks push-notification subscription results for a Unity object and shows a wait overlay while
 * a subscribe or unsubscribe request is pending. The subscribe and unsubscribe methods show the
 * overlay and call the SDK. Bus events -900 and -901, registered in onCreate, record the
 * subscribed state under gStatusLock, signal Unity with a PushUpdate message and hide the overlay
 * on the UI thread. signal() sends at most one message per cycle, defers it until setMonitor names
 * a receiver, and update() reopens the cycle.
 */
package com.welletec.o7bridge;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingtomjetski2.R;
import com.unity3d.player.UnityPlayer;

public class PHC implements EventListener {

    private static final int FIELD_WIDTH = 2;
    private static final int FIELD_MASK = (1 << FIELD_WIDTH) - 1;

    private static final int VALUE_NO = 0;
    private static final int VALUE_YES = 1;
    private static final int VALUE_NO_CHANGE = 2;

    private static final int UPDATE_CLEAR = 0;
    private static final int UPDATE_WAITING = 1;
    private static final int UPDATE_SIGNALLED = 2;

    /**
     * This flag is true while the overlay view is attached. gWaitOverlaySRN numbers each show, so
     * a stale timeout cannot hide a later overlay.
     */
    private static boolean gWaitOverlayShown;
    private static int gWaitOverlaySRN;

    private static class Status {
        /**
         * Starts as VALUE_NO_CHANGE in both gLatest and gReported, so update() reports no change
         * until an event arrives.
         */
        int subscribed =  VALUE_NO_CHANGE;
        void copy(Status other) {
            subscribed = other.subscribed;
        }
    };

    private static final Object gStatusLock = new Object();
    private static final Status gLatest = new Status();
    private static final Status gReported = new Status();
    private static String gMonitor;
    private static int gUpdateState;

    public void onEvent(int id, Object eventData) {
        boolean hideWaitOverlay = false;
        switch (id) {
        // Event -900 records VALUE_YES and signals only if Unity has not already been told so;
        // -901 does the same for VALUE_NO.
        case -900:
            hideWaitOverlay = true;
            synchronized (gStatusLock) {
                gLatest.subscribed = VALUE_YES;
                if (gReported.subscribed != VALUE_YES) {
                    signal();
                }
            }
            break;
        case -901:
            hideWaitOverlay = true;
            synchronized (gStatusLock) {
                gLatest.subscribed = VALUE_NO;
                if (gReported.subscribed != VALUE_NO) {
                    signal();
                }
            }
            break;
        }
        // View changes must run on the UI thread, so hiding is posted there; with no current
        // activity nothing is hidden.
        if (hideWaitOverlay) {
            final Activity a = UnityPlayer.currentActivity;
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideWaitOverlay();
                    }
                });
            }
        }
    }

    /**
     * Must run before events can be recorded; each call registers one more listener instance for
     * both events.
     */
    public static void onCreate() {
        EventBus eventBus = EventBus.getInstance();
        PHC instance = new PHC();
        eventBus.addListener(
                -900,
                instance);
        eventBus.addListener(
                -901,
                instance);
    }

    /**
     * While the overlay is up, back dismisses it and reports the press as handled.
     */
    public static boolean onBackPressed() {
        if (gWaitOverlayShown) {
            hideWaitOverlay();
            return true;
        }
        return false;
    }

    /**
     * Shows the overlay before the request; the result event or the 10-second timeout removes it.
     */
    public static void subscribeToPushNotifications() {
        showWaitOverlay();
        O7SDK.subscribeToPushNotifications(UnityPlayer.currentActivity);
    }

    public static void unsubscribeToPushNotifications() {
        showWaitOverlay();
        O7SDK.unsubscribeToPushNotifications(UnityPlayer.currentActivity);
    }

    public static void setMonitor(String objectName) {
        synchronized (gStatusLock) {
            gMonitor = objectName;
            if (gUpdateState == UPDATE_WAITING && objectName != null) {
                UnityPlayer.UnitySendMessage(objectName, "PushUpdate", "");
                gUpdateState = UPDATE_SIGNALLED;
            }
        }
    }

    public static int update() {
        final int result;
        synchronized (gStatusLock) {
            final int subscribed =
                    (gReported.subscribed != gLatest.subscribed)
                            ? gLatest.subscribed
                            : VALUE_NO_CHANGE;

            // Subscription goes in bits 2-3 and bits 0-1 always carry VALUE_NO_CHANGE. The results
            // are therefore 6 for subscribed, 2 for unsubscribed and 10 for no change.
            result = (subscribed << 2) | VALUE_NO_CHANGE;
            gReported.copy(gLatest);
            gUpdateState = UPDATE_CLEAR;
        }
        return result;
    }

    /**
     * Called with gStatusLock held. Only the first signal in a cycle acts: it sends PushUpdate
     * now, or marks the message WAITING for setMonitor.
     */
    private static void signal() {
        if (gUpdateState == UPDATE_CLEAR) {
            if (gMonitor == null) {
                gUpdateState = UPDATE_WAITING;
            } else {
                UnityPlayer.UnitySendMessage(gMonitor, "PushUpdate", "");
                gUpdateState = UPDATE_SIGNALLED;
            }
        }
    }

    private static void showWaitOverlay() {
        // A second show while the overlay is visible does nothing, so only one overlay view
        // exists.
        if (!gWaitOverlayShown) {
            final Activity activity = UnityPlayer.currentActivity;
            if (activity != null) {
                final LayoutInflater inflater = activity.getLayoutInflater();

                final ViewGroup layer = (ViewGroup)
                        activity.findViewById(android.R.id.content);
                // The view is inflated with attachToRoot false, so it gets layout params from the
                // content frame, then added explicitly.
                layer.addView((ViewGroup) inflater.inflate(
                                R.layout.phc_wait_overlay,
                                layer,
                                false));
                gWaitOverlayShown = true;

                // new Handler() uses the calling thread's looper, so this must run on a looper
                // thread. The timer captures this show's number; if the overlay was hidden and
                // shown again meanwhile, the numbers differ and the old timer does nothing.
                final int srn = ++gWaitOverlaySRN;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (gWaitOverlayShown && srn == gWaitOverlaySRN) {
                            hideWaitOverlay();
                        }
                    }
                }, 10000);
            }
        }
    }

    private static void hideWaitOverlay() {
        if (gWaitOverlayShown) {
            final Activity activity = UnityPlayer.currentActivity;
            // Without a current activity the flag stays set, so a later hide or back press can
            // retry.
            if (activity != null) {
                final ViewGroup layer =
                        (ViewGroup) activity.findViewById(android.R.id.content);
                layer.removeView((ViewGroup) activity.findViewById(
                        R.id.phc_wait_overlay));
                gWaitOverlayShown = false;
            }
        }
    }

}
