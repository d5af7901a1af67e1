package com.ixtenix.o7sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.funnetworks.game.GoogleGameCenter;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.ui.obstructions.DisplaySafeArea;
import com.ixtenix.funnetworks.ui.videogallery.VideoGalleryCallback;
import com.ixtenix.funnetworks.ui.videogallery.webview.VideoEnabledWebView;
import com.ixtenix.funnetworks.util.AdvertisingIdUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.event.EventBus;

import com.ixtenix.funnetworks.push.PushHandler;

/**
 * The app SDK facade: the start initialises it with the main activity, and the bridges reach the
 * SDK's parts through it.
 */
public class O7SDK {
    private static Activity activity;
    private static GameCenter gameCenter;

    public static void init(Activity mainActivity) {
        activity = mainActivity;
        // Read once per start, off the main thread.
        AdvertisingIdUtils.updateAdvertisingId(mainActivity.getApplicationContext());
        // Follows the activity's lifecycle over the EventBus from its create (-5) on.
        gameCenter = new GoogleGameCenter(mainActivity, EventBus.getInstance());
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
        // The grid keeps the page's URL in its preferences (GridManager.PREFS).
        String url = activity.getSharedPreferences("prefs", 0).getString("videoGalleryHtmlUrl", null);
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
