package com.ixtenix.funnetworks.grid;

import android.content.SharedPreferences;
import android.view.View;

import com.ixtenix.funnetworks.GridRefreshReason;

/**
 * Decides when the grid is downloaded (when none is stored, when the time the grid named or a
 * day has passed, or when a refresh is forced), and tells the app when the grid is ready.
 */
public class GridSetup {

	private final GridManager gridManager;
	/**
	 * Set by checkGrid and cleared elsewhere, so a forced refresh stays pending across checks with
	 * NONE until clearGridForceRefresh.
	 */
	private volatile GridRefreshReason gridForceRefresh;

	GridSetup(GridManager gridManager) {
		this.gridManager = gridManager;
	}

	public void checkGrid(String pid, GridRefreshReason gridRefreshReason) {
		if (gridRefreshReason != GridRefreshReason.NONE) {
			gridForceRefresh = gridRefreshReason;
		}
		SharedPreferences prefs = gridManager.activity.getSharedPreferences(GridManager.PREFS, 0);
		long lastGridDownload = prefs.getLong("lastGridDownload", 0);
		// The next grid time is stored as a string and parsed here.
		long nextGridTs = Long.parseLong(prefs.getString("nextGridTs", "0"));
		// A next time from the grid wins when above 0. Otherwise the grid is due a day after the
		// last download: last at 1000 with an interval of 86400000 is due at 86401000.
		long due = nextGridTs > 0 ? nextGridTs : lastGridDownload + GridManager.GRID_CHECK_INTERVAL_MILLIS;
		// A last download of 0 means no grid was ever downloaded.
		if (gridForceRefresh != null || lastGridDownload == 0 || System.currentTimeMillis() >= due) {
			gridManager.setupGrid(pid, gridRefreshReason);
		} else {
			// Without a download, ad providers are set up from the stored grid and the ready
			// callback still runs.
			GridManager.setupAdProviders(gridManager.adProvidersCallback, gridManager.activity, false);
			downloadFinished();
		}
	}

	/** The grid is stored (or its download is over): the app's grid-ready callback runs on the UI thread. */
	void downloadFinished() {
		// The callback is read on the calling thread, before the post to the UI thread.
		final GridManager.OnGridReadyCallback callback = gridManager.getOnGridReadyCallback();
		gridManager.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callback.onGridReady();
			}
		});
	}

	GridRefreshReason getGridForceRefresh() {
		return gridForceRefresh;
	}

	void clearGridForceRefresh() {
		gridForceRefresh = null;
	}

	/** The grid button shows when the grid has buttons. */
	void showGridButton() {
		// An id of 0 means there is no grid button to show.
		if (gridManager.gridButtonId == 0) {
			return;
		}
		gridManager.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View button = gridManager.activity.findViewById(gridManager.gridButtonId);
				if (button != null) {
					// Only the presence of the "buttons" key counts, not its value.
					boolean hasButtons = gridManager.activity.getSharedPreferences(GridManager.PREFS, 0).contains("buttons");
					button.setVisibility(hasButtons ? View.VISIBLE : View.GONE);
				}
			}
		});
	}
}
