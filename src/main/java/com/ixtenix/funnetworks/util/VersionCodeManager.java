/*
 * Stores the version code whose change was last handled in the funnetworks preferences and
 * compares it with the current one; callers read the state, act on it, then call
 * onVersionChangeHandled.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;

/**
 * Compares the app's version code with the one whose change was last handled.
 */
public class VersionCodeManager {

	public enum VersionState {
		FIRST_RUN, UNCHANGED, UPDATED
	}

	private static final String PREFS = "funnetworks";
	private static final String KEY = "handledVersionCode";

	public static VersionState getVersionState(Context context) {
		// -1 means nothing is stored yet; for example, stored 5 against current 6 gives UPDATED.
		int handled = context.getSharedPreferences(PREFS, 0).getInt(KEY, -1);
		if (handled == -1) {
			return VersionState.FIRST_RUN;
		}
		return handled == Util.getVersionCode(context) ? VersionState.UNCHANGED : VersionState.UPDATED;
	}

	public static void onVersionChangeHandled(Context context) {
		context.getSharedPreferences(PREFS, 0).edit().putInt(KEY, Util.getVersionCode(context)).apply();
	}
}
