/*
 * Base for splash players: it holds the host activity, the id of the container view and the
 * callback that subclasses report to.
 */
package com.ixtenix.funnetworks.splash;

import android.app.Activity;

public abstract class SplashManager {

    protected final Activity mActivity;
    protected final SplashCallback mCallback;
    protected final int mContainer;

    public SplashManager(Activity activity, int container, SplashCallback callback) {
        mActivity = activity;
        mCallback = callback;
        mContainer = container;
    }

    /**
     * Pause in milliseconds between the end of the video and teardown.
     */
    protected int getDelayMillis() {
        return 2000;
    }

    public abstract void play();
}
