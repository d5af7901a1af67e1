package com.cybeto.gamewall;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen helpers of the game wall's units.
 */
public class Utils {

	/**
	 * True only in portrait; landscape and undefined orientations give false.
	 */
	public static boolean isPortrate(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
