/*
 * Groups static hooks for a postitial feature: init takes the Application, setup, pause and resume
 * take an Activity, and further hooks take outgoing intents and a callback.
 */
package com.ixtenix.talkingfriends.ad.postitial;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

public class O7Postitial {
    public static boolean beAndroidCompliant = true;
    private static O7PostitialSpec postitial;


    public static void init(Application application) {
    }

    public static void setup(Activity activity) {
    }

    public static void onPause(Activity parent) {
    }

    public static void onResume(Activity activity) {
    }

    public static void interceptStartActivity(Application app, Intent i) {
    }

    public static void setupCallback(PostitialCallback listener) {
    }

}
