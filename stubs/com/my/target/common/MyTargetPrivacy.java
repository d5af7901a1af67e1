package com.my.target.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the myTarget ads SDK (not the real SDK): its ads load on the main looper after {@link #LOAD_MILLIS} and fill, unless a test sets
 * {@link #answerNoFill}.
 */
public class MyTargetPrivacy {

    public static final long LOAD_MILLIS = 100;

    /** Set by a test so that every load answers no-fill. */
    public static boolean answerNoFill;

    /**
     * Ignored here; the real SDK keeps the consent for its ad requests.
     */
    public static void setUserConsent(boolean consent) {
    }

    public static void setUserAgeRestricted(boolean ageRestricted) {
    }

    /** Posts the load's answer: filled unless no-fill is set. */
    public static void answerLoad(Runnable filled, Runnable noFill) {
        new Handler(Looper.getMainLooper()).postDelayed(answerNoFill ? noFill : filled, LOAD_MILLIS);
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
