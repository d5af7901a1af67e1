/*
 * Adapts O7EventLogger to EventTracker. Each event type is turned into its ID and group ID
 * strings, while the user-behaviour flag and the flat name/value parameter array pass through
 * unchanged.
 */
package com.ixtenix.ads.events;

import android.app.Activity;

import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.tracker.EventTracker;

public class DefaultEventLogger extends EventTracker implements O7EventLogger {

	public static final String TAG = DefaultEventLogger.class.getSimpleName();

	public DefaultEventLogger(Activity activity, BigQueryTracker bigQueryTracker) {
		super(activity, bigQueryTracker);
	}

	public DefaultEventLogger(Activity activity) {
		super(activity);
	}

	@Override
	public void logEvent(O7EventType type, boolean userBehaviour, String... aditionalData) {
		super.logEvent(type.getID().toString(), type.getGID().toString(), userBehaviour, aditionalData);
	}
}
