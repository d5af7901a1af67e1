/*
 * Records lifecycle events of every activity in the application once it is registered on the
 * Application, so a caller can later ask whether any activity was created during that time. Use
 * create, then register, then unregister before reading isNewActivityStarted.
 */
package com.ixtenix.ads.utils.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "ActivityCallbacks";

    public static final String ON_ACTIVITY_CREATED = "onActivityCreated";
    public static final String ON_ACTIVITY_STARTED = "onActivityStarted";
    public static final String ON_ACTIVITY_PAUSED  = "onActivityPaused";

    public static final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(ActivityCallbacks.class);

    /**
     * Events are appended in arrival order, duplicates included; the list is never cleared.
     */
    List<String> mCallbacksList = new ArrayList<>();

    /**
     * Private so that instances come only from create.
     */
    private ActivityCallbacks() {
    }

    public static ActivityCallbacks create() {
        return new ActivityCallbacks();
    }

    /**
     * Registration is application-wide, so events from any activity are recorded, not only from
     * the one passed in.
     */
    public static void register(Activity activity, ActivityCallbacks activityCallbacks) {
        activity.getApplication().registerActivityLifecycleCallbacks(activityCallbacks);
    }

    public static void unregister(Activity activity, ActivityCallbacks activityCallbacks) {
        activity.getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
    }

    /**
     * Only creation counts; started and paused events are recorded but not checked here.
     */
    public boolean isNewActivityStarted() {
        return mCallbacksList.contains(ON_ACTIVITY_CREATED);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mLogger.debug("onActivityCreated:" + activity.getLocalClassName());

        mCallbacksList.add(ON_ACTIVITY_CREATED);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mLogger.debug("onActivityDestroyed:" + activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mLogger.debug("onActivityPaused:" + activity.getLocalClassName());

        mCallbacksList.add(ON_ACTIVITY_PAUSED);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mLogger.debug("onActivityResumed:" + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        mLogger.debug("onActivitySaveInstanceState:" + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mLogger.debug("onActivityStarted:" + activity.getLocalClassName());

        mCallbacksList.add(ON_ACTIVITY_STARTED);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mLogger.debug("onActivityStopped:" + activity.getLocalClassName());
    }
}
