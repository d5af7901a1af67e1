package com.ixtenix.funnetworks;

import android.content.Context;

/**
 * Store builds for China. A GPID build is made for a store without Google Play and has no
 * backend configuration; this app is a Google Play build.
 */
public class ChinaHelper {

	public static boolean isGpidBuild(Context context) {
		// Always false, so callers always treat this app as a Google Play build.
		return false;
	}
}
