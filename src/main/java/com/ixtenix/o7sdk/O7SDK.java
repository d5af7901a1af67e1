package com.ixtenix.o7sdk;

import android.app.Activity;

import com.ixtenix.billing.PayingUserUtil;
import com.ixtenix.talkingfriends.billing.PurchaseManager;

/**
 * The app SDK facade: the start initialises it with the main activity, and the bridges reach the
 * SDK's parts through it.
 */
public class O7SDK {
    private static Activity activity;
    private static PurchaseManager iapManager;

    public static void init(Activity mainActivity) {
        activity = mainActivity;
        iapManager = new PurchaseManager(mainActivity);
    }

    public static PurchaseManager getIapManager() {
        return iapManager;
    }

    public static boolean getIsPayingUser() {
        return PayingUserUtil.isPayingUser(activity);
    }
}
