package com.ixtenix.o7sdk;

import android.app.Activity;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.promo.news.GridDataEventReporter;
import com.ixtenix.funnetworks.remoteconfig.domain.RemoteConfigManager;
import com.ixtenix.talkingfriends.event.EventBus;

/**
 * The app SDK facade: the start initialises it with the main activity, and the bridges reach the
 * SDK's parts through it.
 */
public class O7SDK {
    private static Activity activity;
    private static GridManager gridManager;

    public static void init(Activity mainActivity) {
        activity = mainActivity;
        initGrid();
    }

    /**
     * Creates the grid and starts its check. A stored or downloaded grid goes to GridHelper; the
     * download's result goes on the EventBus (-1101 configured, -1100 disabled).
     */
    private static void initGrid() {
        FunNetworks.init(activity);
        BigQueryTracker bigQueryTracker = new BigQueryTracker(activity);
        GridManager.setBigQueryTracker(bigQueryTracker);

        GridDataEventReporter gridDataEventReporter = new GridDataEventReporter();
        gridDataEventReporter.setContext(activity.getApplicationContext());
        gridDataEventReporter.setBigQueryTracker(bigQueryTracker);
        gridDataEventReporter.init();

        gridManager = new GridManager(activity, 0, System.currentTimeMillis(), new RemoteConfigManager());
        gridManager.setOnGridReadyCallback(new GridManager.OnGridReadyCallback() {
            @Override
            public void onGridReady() {
                GridHelper.getInstance().onGridDownloaded(activity);
                GridHelper.getInstance().onGridReady(activity);
            }
        });
        gridManager.setOnGridDownloadedCallback(new GridManager.OnGridDownloadedCallback() {
            @Override
            public void loadingStarted() {
            }

            @Override
            public void onGridDownloaded(boolean isFirstInstall) {
                EventBus.getInstance().fireEvent(-1101);
            }
        });
        gridManager.setOnGridErrorCallback(new GridManager.OnGridErrorCallback() {
            @Override
            public void onGridError(String error) {
                EventBus.getInstance().fireEvent(-1100);
            }
        });
        gridManager.gridCheck();
    }

    /** The grid, for the parts that follow it (the ad providers). */
    public static GridManager getGridManager() {
        return gridManager;
    }

    /** The callback gets the grid JSON (GridHelper) each time a grid is ready. */
    public static void registerGridHelperCallback(GridHelper.GridHelperCallback callback) {
        GridHelper.getInstance().registerGridHelperCallback(callback);
    }
}
