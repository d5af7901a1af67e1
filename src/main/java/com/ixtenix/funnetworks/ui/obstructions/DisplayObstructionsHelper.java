/*
 * Tracks the window that last received insets and the display cutout those insets carried. An
 * insets listener is set on each activity's decor view as the activity is created; it records the
 * view and the cutout, and then runs the safe-area listener. The fields are cleared when the
 * activity that owns the tracked view is destroyed. The getters build the obstruction info and the
 * safe-area margins from these fields, and treat a missing view or cutout as no obstructions.
 */
package com.ixtenix.funnetworks.ui.obstructions;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the display obstructions (cutouts) of the app's windows and the safe area they leave.
 */
public class DisplayObstructionsHelper {
    /**
     * The static fields are shared by all activities; the last decor view whose insets were
     * applied owns them.
     */
    private static Application application;
    private static View decorView;
    private static DisplayCutout displayCutout;
    private static Runnable safeAreaListener;

    public static void onApplicationCreate(Application app) {
        application = app;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The system hands each window its cutout with the insets; the default handling
                // of the insets still runs.
                activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                        decorView = view;
                        // The cutout is null when the window has none, and then the getters report
                        // no obstructions.
                        displayCutout = insets.getDisplayCutout();
                        // Runs the view's default inset handling, so padding and child insets
                        // behave as they would without the listener.
                        WindowInsets applied = view.onApplyWindowInsets(insets);
                        // Runs after both fields are set, so the listener reads the new safe area.
                        if (safeAreaListener != null) {
                            safeAreaListener.run();
                        }
                        return applied;
                    }
                });
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clears only when the destroyed activity owns the tracked view, so destroying an
                // older activity doesn't wipe a newer window's data.
                if (decorView == activity.getWindow().getDecorView()) {
                    decorView = null;
                    displayCutout = null;
                }
            }
        });
    }

    /** Runs on the UI thread each time a window's insets, and so the safe area, may have changed. */
    public static void setSafeAreaListener(Runnable listener) {
        safeAreaListener = listener;
    }

    /**
     * Returns null until a window with a display cutout has been laid out.
     */
    public static DisplayObstructionsInfo getDisplayObstructionsInfo() {
        if (decorView == null || displayCutout == null) {
            return null;
        }
        List<DisplayObstruction> obstructions = new ArrayList<>();
        // Each bounding rectangle of the cutout becomes one obstruction.
        for (Rect rect : displayCutout.getBoundingRects()) {
            obstructions.add(new DisplayObstruction(rect, false));
        }
        // The view's size is read now, so the result follows the latest layout.
        return new DisplayObstructionsInfo(getOrientation(), decorView.getWidth(), decorView.getHeight(), obstructions);
    }

    private static DisplayObstructionsInfo.Orientation getOrientation() {
        // ROTATION_0 and any value not listed map to portrait.
        switch (decorView.getDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return DisplayObstructionsInfo.Orientation.LANDSCAPE_LEFT;
            case Surface.ROTATION_180:
                return DisplayObstructionsInfo.Orientation.PORTRAIT_UPSIDE_DOWN;
            case Surface.ROTATION_270:
                return DisplayObstructionsInfo.Orientation.LANDSCAPE_RIGHT;
            default:
                return DisplayObstructionsInfo.Orientation.PORTRAIT;
        }
    }

    /**
     * The margins that keep a view inside the safe area; all zero without obstructions.
     */
    public static DisplaySafeArea getSafeArea() {
        DisplayObstructionsInfo info = getDisplayObstructionsInfo();
        if (info == null) {
            // Without obstruction info, no edge needs a margin.
            return new DisplaySafeArea(0, 0, 0, 0);
        }
        Rect safeArea = info.getSafeArea();
        // Right and bottom are distances from the far edges; for example, a view 1080 wide whose
        // safe area ends at x = 1000 gets a right margin of 80.
        return new DisplaySafeArea(safeArea.left, safeArea.top,
                info.getViewWidth() - safeArea.right, info.getViewHeight() - safeArea.bottom);
    }

    public static int getSafeAreaTop() {
        return getSafeArea().getTop();
    }
}
