package com.mintegral.msdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Mintegral (Mobvista) ads SDK (not the real SDK): keeps what the app hands it
 * (configuration); its ads load on the main looper after {@link #LOAD_MILLIS}
 * and fill, unless a test sets {@link #answerNoFill}.
 */
public class MIntegralSDK {

    public static final long LOAD_MILLIS = 100;

    /** Set by a test so that every load answers no-fill. */
    public static boolean answerNoFill;

    public Map<String, String> configuration;

    public Map<String, String> getMTGConfigurationMap(String appId, String sign) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("appId", appId);
        map.put("sign", sign);
        return map;
    }

    /**
     * Only keeps the map here; the real SDK starts its initialization at this call.
     */
    public void init(Map<String, String> map, Context context) {
        configuration = map;
    }

    public void setUserPrivateInfoType(Context context, String key, int state) {
    }

    public void reportUser(MIntegralUser user) {
    }

    /** Posts the load's answer: filled unless no-fill is set. */
    public static void answerLoad(Runnable filled, Runnable noFill) {
        new Handler(Looper.getMainLooper()).postDelayed(answerNoFill ? noFill : filled, LOAD_MILLIS);
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
