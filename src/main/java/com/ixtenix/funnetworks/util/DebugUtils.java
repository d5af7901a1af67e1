package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.widget.Toast;

import com.ixtenix.funnetworks.FunNetworks;

import org.json.JSONObject;

/**
 * Debug settings of the backend configuration.
 */
public class DebugUtils {

	public static boolean useDevelBeConfiguration() {
		return FunNetworks.useDevelServer();
	}

	/** Tells the tester that the grid came from the devel backend. */
	public static void showOverriddenGridToast(JSONObject grid, final Activity activity) {
		if (!useDevelBeConfiguration()) {
			return;
		}
		// runOnUiThread lets callers on any thread show the toast, which needs the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, "Grid from the devel backend", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
