/*
 * Loads the saved grid JSON and checks its "gts" timestamp against the last one kept in shared
 * preferences. It then publishes the accepted data to the OnDataLoad callbacks and reports each
 * outcome to the GridDataEventReporter. setContext and setGridDataEventReporter must be called
 * before init, which opens the "prefs" file and compares the stored app version with 1. After
 * that, onGridReady reads the grid, and onGridLoad checks it, saves the new time and marks the
 * data fresh only when it is newer than the saved time.
 */
package com.ixtenix.funnetworks.promo.news;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsGridDataProxy {

	protected final String TAG = getClass().getSimpleName();

	protected final String LAST_APP_VERSION_PREF_KEY = "NewsGridDataProxy.App.LastVersion";
	protected final String LAST_GRID_TIME_PREF_KEY = "NewsGridDataProxy.Grid.LastTime";

	private final List<OnDataLoad> callbacks = new ArrayList<OnDataLoad>();

	private GridDataEventReporter gridDataEventReporter;

	private Context context;
	private SharedPreferences prefs;

	private JSONObject data;
	private boolean isFreshData;
	private boolean isAppUpdate;
	private Date dataTime;

	public void init() {

		Log.d(TAG, "init");

		prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		isAppUpdate = checkAndHandleAppUpdate();
	}

	protected boolean checkAndHandleAppUpdate() {

		// -1 means no version has been saved yet, which is the first run.
		int lastVersion = prefs.getInt(LAST_APP_VERSION_PREF_KEY, -1);

		// current app version code is 1
		if (lastVersion == 1) {
			return false;
		}

		// This runs both on first run and after a version change. It removes the saved grid time,
		// so the next grid is compared with epoch 0, and it stores the current version.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(LAST_GRID_TIME_PREF_KEY);
		editor.putInt(LAST_APP_VERSION_PREF_KEY, 1);
		editor.apply();

		// A first run saves the version but is not reported or flagged as an update.
		if (lastVersion == -1) {
			return false;
		}

		Log.d(TAG, "App updated from version: " + lastVersion + " to 1");
		gridDataEventReporter.onAppUpdate(String.valueOf(1));
		return true;
	}

	protected void onGridLoad(JSONObject gridJson) {
		Date gridDate;
		// A missing "gts" and an explicit 0 are treated the same, as a missing timestamp.
		long gridTimestamp = gridJson.optLong("gts", 0);

		if(gridTimestamp == 0){
			Log.w(TAG, "Grid timestamp (gts) is missing");
			gridDataEventReporter.onMissingDataTimestampError();
			clearData();
			return;
		}

		try{
			gridDate = new Date(gridTimestamp);
		}catch (Exception e){
			Log.w(TAG, "Grid timestamp (gts) is not valid: " + gridTimestamp, e);
			gridDataEventReporter.onMissingDataTimestampError();
			clearData();
			return;
		}

		// With no saved time this is epoch 0, so any positive "gts" counts as fresh.
		Date oldGridDate = new Date(prefs.getLong(LAST_GRID_TIME_PREF_KEY, 0));

		// Older data is reported but still accepted, and its older time overwrites the saved one.
		// As an example, a saved time of 2000 and a new time of 1500 is reported, 1500 is saved,
		// and the data is not fresh.
		if(oldGridDate.after(gridDate)){ //old.after(new)
			Log.w(TAG, "New grid is older than old: " + oldGridDate + " > " + gridDate);
			gridDataEventReporter.onOlderDataError(oldGridDate);
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(LAST_GRID_TIME_PREF_KEY, gridDate.getTime());
		editor.apply();

		data = gridJson;
		dataTime = gridDate;
		// Equal times are not fresh: a saved 1500 and a new 1500 give false.
		isFreshData = gridDate.after(oldGridDate);

		gridDataEventReporter.onDataOk(isFreshData);

		callOnDataLoad();
	}
	
	public JSONObject loadGridJson() {
		try {
			String jsonGridString = Util.retrieveData(context, "jsonResponse");

			// When nothing is stored, or on a read or parse error, null is returned. onGridReady
			// then does nothing, so the earlier data stays and no callback runs.
			if (jsonGridString != null) {
				return new JSONObject(jsonGridString);
			}

		} catch (IOException|JSONException e) {
			Log.w(TAG, "loadGridJson exception", e);
		}
		
		return null;
	}

	public void onGridReady() {
		JSONObject gridJson = loadGridJson();

		if (gridJson != null) {
			onGridLoad(gridJson);
		}
	}

	public void updateNewsTimestamp(Date lastTimestamp) {
		// This uses its own "timestamp" key, which is separate from the grid time key and is not
		// removed by clearPrefs.
		prefs.edit().putLong("timestamp", lastTimestamp.getTime()).apply();
	}

	protected void clearData() {
		data = null;
		// dataTime becomes epoch 0 rather than null, and no callback is told about the cleared
		// state.
		dataTime = new Date(0);
		isFreshData = false;
	}

	public void clearPrefs() {
		prefs.edit()
				.remove(LAST_APP_VERSION_PREF_KEY)
				.remove(LAST_GRID_TIME_PREF_KEY)
				.apply();
	}

	public boolean isAppUpdate() {
		return isAppUpdate;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public Date getDataTime() {
		return dataTime;
	}

	public boolean isFreshData() {
		return isFreshData;
	}

	public void setGridDataEventReporter(GridDataEventReporter gridDataEventReporter) {
		this.gridDataEventReporter = gridDataEventReporter;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void addOnDataLoadCallback(OnDataLoad callback) {
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	/**
	 * Removes a callback that was added with addOnDataLoadCallback.
	 */
	public void removeNewsDataParserCallback(OnDataLoad callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void callOnDataLoad() {
		ArrayList<OnDataLoad> list = new ArrayList<OnDataLoad>();
		synchronized (callbacks) {
			list.addAll(callbacks);
		}
		for (OnDataLoad cb : list) {
			// Each callback gets the current data, time and fresh flag, read fresh on each
			// iteration rather than from a snapshot.
			cb.onDataLoad(data, dataTime, isFreshData);
		}
	}

}
