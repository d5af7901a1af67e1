package com.ixtenix.funnetworks.agegate;

import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;

/**
 * The age gate state. Its grid part: the grid says whether the age screen is needed
 * ("ageScreen"); where it is not, the age gate counts as passed.
 */
public class AgeGateInfo {

	private static final String TAG = AgeGateInfo.class.getSimpleName();

	protected final Context context;

	public AgeGateInfo(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The grid has said whether the age screen is needed. */
	public static boolean haveAgeGateResponse(Context context) {
		return context.getSharedPreferences(GridManager.PREFS, 0).contains(GridManager.JSON_AGE_SCREEN);
	}

	public static void onGridUpdate(Context context) {
		Logger.debug(TAG, "Grid updated; age screen needed: %s", isAgeScreenNeeded(context));
	}

	private static boolean isAgeScreenNeeded(Context context) {
		return context.getSharedPreferences(GridManager.PREFS, 0).getBoolean(GridManager.JSON_AGE_SCREEN, true);
	}

	/**
	 * Reports the age gate state that the grid implies (the age gate itself tells its changes).
	 */
	public void verifyAgeGateStateFromGrid(BigQueryTracker bqTracker) {
		boolean passed = !isAgeScreenNeeded(context);
		if (bqTracker != null) {
			bqTracker.addEvent(new BigQueryEvent.Builder("age-gate", "grid-state").setP2(String.valueOf(passed)).build(context));
		}
	}
}
