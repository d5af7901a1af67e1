package com.ixtenix.billing;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.event.EventBus;

/**
 * Whether the user pays, as the grid reports it ("iPU").
 */
public class PayingUserUtil {

	private static final String TAG = PayingUserUtil.class.getSimpleName();
	private static final String PREFS = "payingUser";

	public static void onGridRequest(Context context) {
		Logger.debug(TAG, "Grid request; paying user so far: %s", isPayingUser(context));
	}

	/** Keeps the grid's flag; an unreadable one (null) leaves the kept flag as it was. */
	public static void onGridResponse(Boolean isPayingUser, EventBus eventBus, Context context) {
		if (isPayingUser != null) {
			// apply() writes to disk in the background, but isPayingUser sees the new flag at
			// once.
			context.getSharedPreferences(PREFS, 0).edit().putBoolean("iPU", isPayingUser).apply();
		}
	}

	public static boolean isPayingUser(Context context) {
		// Until a grid has sent a flag, the user counts as not paying.
		return context.getSharedPreferences(PREFS, 0).getBoolean("iPU", false);
	}
}
