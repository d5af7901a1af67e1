/*
 * Builds "promo-news" analytics events for app lifecycle and grid data checks and queues them on a
 * BigQueryTracker, stamping each one with the grid timestamp from GridManager when that timestamp
 * exists. The tracker and context must be set before init, because init records the "app-main"
 * event at once and then subscribes to event -22 so that each new session is recorded through
 * onEvent. Some methods also ask the tracker to send queued events right away. The two data error
 * events pass true as the second addEvent argument, and every other event passes false.
 */
package com.ixtenix.funnetworks.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.Date;

public class GridDataEventReporter implements EventListener {

	protected final String TAG = getClass().getSimpleName();

	private BigQueryTracker bigQueryTracker;
	private Context context;

	public void init() {
		Log.d(TAG, "init");

		onAppInit();

		// -22: new session event
		EventBus.getInstance().addListener(-22, this);
	}

	protected Long getDataTimestamp() {
		return GridManager.getGts(context);
	}

	protected BigQueryEvent.Builder createPromoBuilder(String p1) {
		BigQueryEvent.Builder builder = new BigQueryEvent.Builder("promo-news", p1);
		// Elapsed time is set only when a grid timestamp exists. The getter runs a second time to
		// read the value, so GridManager is asked twice.
		if (getDataTimestamp() != null) {
			builder.setElapsedTime(getDataTimestamp());
		}
		return builder;
	}

	protected void onAppInit() {
		Log.d(TAG, "onAppInit()");

		// Every builder starts from createPromoBuilder, so every event shares the "promo-news"
		// category and the same timestamp rule.
		BigQueryEvent bqEvent = createPromoBuilder("app-main").build(context);

		bigQueryTracker.addEvent(bqEvent, false);
		bigQueryTracker.sendEventsToBackend(true);
	}

	public void onAppUpdate(String newVersion) {
		Log.d(TAG, "onAppUpdate: " + newVersion);

		BigQueryEvent bqEvent = createPromoBuilder("app-update")
				.setP2(newVersion)
				.build(context);

		bigQueryTracker.addEvent(bqEvent, false);
	}

	public void onFirstSceneInit() {
		Log.d(TAG, "onFirstSceneInit()");

		BigQueryEvent bqEvent = createPromoBuilder("app-scene").build(context);

		bigQueryTracker.addEvent(bqEvent, false);
		bigQueryTracker.sendEventsToBackend(true);
	}

	public void onAppResume() {
		Log.d(TAG, "onAppResume()");

		BigQueryEvent bqEvent = createPromoBuilder("app-resume").build(context);

		bigQueryTracker.addEvent(bqEvent, false);
	}

	public void onAppPause(boolean finished) {
		Log.d(TAG, "onAppPause()");

		BigQueryEvent bqEvent = createPromoBuilder("app-pause")
				.setP3(finished ? 1L : 0L)
				.build(context);

		bigQueryTracker.addEvent(bqEvent, false);
	}

	protected void onNewSession() {
		Log.d(TAG, "onNewSession()");

		BigQueryEvent bqEvent = createPromoBuilder("new-session").build(context);

		bigQueryTracker.addEvent(bqEvent, false);
		bigQueryTracker.sendEventsToBackend(true);
	}

	public void onMissingDataTimestampError() {
		Log.w(TAG, "onMissingDataTimestampError()");

		BigQueryEvent bqEvent = createPromoBuilder("data-ts-missing").build(context);

		bigQueryTracker.addEvent(bqEvent, true);
		bigQueryTracker.sendEventsToBackend(true);
	}

	public void onOlderDataError(Date oldDate) {
		Log.w(TAG, "OnOlderDataError: " + oldDate);

		// P3 carries the older stored date as milliseconds since the epoch, so the backend
		// receives a plain number.
		long dataTime = oldDate.getTime();
		BigQueryEvent bqEvent = createPromoBuilder("data-older").setP3(dataTime).build(context);

		bigQueryTracker.addEvent(bqEvent, true);
		bigQueryTracker.sendEventsToBackend(true);
	}

	public void onDataOk(boolean isFreshData) {
		Log.d(TAG, "OnDataOk: " + isFreshData);

		BigQueryEvent bqEvent = createPromoBuilder("data-ok")
				.setP3(isFreshData ? 1L : 0L)
				.build(context);

		bigQueryTracker.addEvent(bqEvent, false);
	}

	public void setBigQueryTracker(BigQueryTracker bigQueryTracker) {
		this.bigQueryTracker = bigQueryTracker;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void onEvent(int event, Object data) {
		switch (event) {

			// This matches the code registered in init. Any other event code falls through and is
			// ignored.
			case -22:
				Log.d(TAG, "NEW_SESSION");
				onNewSession();
				break;
		}
	}

}
