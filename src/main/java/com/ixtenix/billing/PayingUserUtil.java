package com.ixtenix.billing;

import android.content.Context;

/**
 * Whether the user is a paying user, as last saved (the grid's answer).
 */
public class PayingUserUtil {

    public static boolean isPayingUser(Context context) {
        return context.getSharedPreferences("PayingUserUtil", Context.MODE_PRIVATE).getBoolean("isPayingUser", false);
    }
}
