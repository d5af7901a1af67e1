package com.ixtenix.o7sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.funnetworks.game.GoogleGameCenter;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.promo.news.GridDataEventReporter;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.remoteconfig.domain.RemoteConfigManager;
import com.ixtenix.funnetworks.ui.UpdateAppView;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.ui.obstructions.DisplaySafeArea;
import com.ixtenix.funnetworks.ui.videogallery.VideoGalleryCallback;
import com.ixtenix.funnetworks.ui.videogallery.webview.VideoEnabledWebView;
import com.ixtenix.funnetworks.util.AdvertisingIdUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;

/**
 * The app SDK facade: the start initialises it with the main activity, and the bridges reach the
 * SDK's parts through it.
 */
public class O7SDK {
    private static Activity activity;
    private static GridManager gridManager;
    private static GameCenter gameCenter;

    public static void init(Activity mainActivity) {
        activity = mainActivity;
        initGrid();
        // Read once per start, off the main thread.
        AdvertisingIdUtils.updateAdvertisingId(mainActivity.getApplicationContext());
        // Follows the activity's lifecycle over the EventBus from its create (-5) on.
        gameCenter = new GoogleGameCenter(mainActivity, EventBus.getInstance());
    }

    /**
     * Creates the grid and starts its check. When the check is over, a grid (downloaded now or
     * kept from before) goes to GridHelper and the backend counts as configured (-1101 on the
     * EventBus); a failed download with no grid kept disables it (-1100).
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
                if (isGridStored()) {
                    GridHelper.getInstance().onGridDownloaded(activity);
                    GridHelper.getInstance().onGridReady(activity);
                    EventBus.getInstance().fireEvent(-1101);
                    showUpdateBanner();
                }
            }
        });
        gridManager.setOnGridErrorCallback(new GridManager.OnGridErrorCallback() {
            @Override
            public void onGridError(String error) {
                if (!isGridStored()) {
                    EventBus.getInstance().fireEvent(-1100);
                }
            }
        });
        gridManager.gridCheck();
    }

    /**
     * Shows the grid's update banner at the bottom of the game: its action opens the update URL,
     * and it hides on that or on its close button.
     */
    private static void showUpdateBanner() {
        if (GridManager.getUpdateBanner() == null) {
            return;
        }
        final UpdateAppView banner = (UpdateAppView) View.inflate(activity, R.layout.update_app_view, null);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GridManager.getUpdateUrl(activity, false))));
                banner.setVisibility(View.GONE);
            }
        });
        banner.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                banner.setVisibility(View.GONE);
            }
        });
        activity.addContentView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private static boolean isGridStored() {
        return Util.lastModifiedData(activity, GridManager.FILE_JSON_RESPONSE) > 0;
    }

    /** The grid, for the parts that follow it (the ad providers). */
    public static GridManager getGridManager() {
        return gridManager;
    }

    /** The callback gets the grid JSON (GridHelper) each time a grid is ready. */
    public static void registerGridHelperCallback(GridHelper.GridHelperCallback callback) {
        GridHelper.getInstance().registerGridHelperCallback(callback);
    }

    public static GameCenter getGameCenter() {
        return gameCenter;
    }

    public static DisplaySafeArea getSafeArea() {
        return DisplayObstructionsHelper.getSafeArea();
    }

    /**
     * Opens the grid's video gallery page over the game; back closes it, or first leaves a
     * fullscreen video. Without a gallery page from the grid nothing opens.
     */
    public static void openVideoGallery(final VideoGalleryCallback callback) {
        String url = activity.getSharedPreferences(GridManager.PREFS, 0).getString("videoGalleryHtmlUrl", null);
        if (url == null) {
            Logger.warning("O7SDK", "No video gallery from the grid");
            return;
        }
        final VideoEnabledWebView webView = new VideoEnabledWebView(activity);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView.onBackPressed();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                webView.destroy();
                callback.onVideoGalleryFinish();
            }
        });
        webView.loadUrl(url);
        dialog.show();
        callback.onVideoGalleryStart();
    }

    /** The result comes back on the EventBus: -900 subscribed, -901 not subscribed. */
    public static void subscribeToPushNotifications(Activity activity) {
        PushHandler.subscribe(activity);
    }

    public static void unsubscribeToPushNotifications(Activity activity) {
        PushHandler.unsubscribe(activity);
    }
}
