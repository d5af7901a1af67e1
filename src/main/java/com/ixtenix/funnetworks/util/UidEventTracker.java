package com.ixtenix.funnetworks.util;

import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.grid.GridManager;

/**
 * Reports changes of the backend user id ("uid" group): p2 the new id, p5 the old one.
 */
public class UidEventTracker {

	public static void logEvent(Context context, String action, String newUid, String oldUid) {
		BigQueryEvent event = new BigQueryEvent.Builder("uid", action).setP2(newUid).setP5(oldUid).build(context);
		// Relies on a tracker having been set on GridManager, which O7SDK.init does at start.
		GridManager.getBigQueryTracker().addEvent(event, true);
	}
}
