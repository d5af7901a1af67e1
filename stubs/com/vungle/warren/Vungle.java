package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Vungle SDK (not the real SDK): keeps the app id and the consent it is given;
 * init and loads answer on the main looper, a load filled unless a test sets
 * {@link #answerNoFill}; a play reports start, then end as a successful view.
 */
public class Vungle {

    public enum Consent { OPTED_IN, OPTED_OUT }

    /** Set by a test so that every load answers an error. */
    public static boolean answerNoFill;

    public static String appId;
    public static Consent consent;

    private static final Set<String> sLoaded = new HashSet<>();

    /**
     * Init always reports success here; Vungle's SDK calls onError when init fails.
     */
    public static void init(String id, Context context, final InitCallback callback) {
        appId = id;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        consent = status;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (answerNoFill) {
                    callback.onError(placementId, new RuntimeException("No fill"));
                } else {
                    sLoaded.add(placementId);
                    callback.onAdLoad(placementId);
                }
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return sLoaded.contains(placementId);
    }

    public static void playAd(final String placementId, Object adConfig, final PlayAdCallback callback) {
        sLoaded.remove(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdStart(placementId);
                callback.onAdEnd(placementId, true, false);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 100);
    }
}
