package com.ixtenix.funnetworks.util;

import android.content.Context;

/**
 * Keeps the user's country code as the grid reports it.
 */
public class CountryManager {

	public static void setGridCountryCode(Context context, String countryCode) {
		// Mode 0 is MODE_PRIVATE. A null code removes the stored one.
		context.getSharedPreferences("funnetworks", 0).edit().putString("gridCountryCode", countryCode).apply();
	}
}
