package com.ixtenix.funnetworks.grid;

import android.content.Context;

import org.json.JSONObject;

/**
 * Keeps the grid's user acquisition configuration block ("uAC").
 */
public class UserAcquisitionConfiguration {

	static final String PREFS = "userAcquisition";

	public static void onReceiveNewGrid(JSONObject uAC, Context context) {
		// Each new grid replaces the kept block whole.
		context.getSharedPreferences(PREFS, 0).edit().putString("uAC", uAC.toString()).apply();
	}
}
