/*
 * Shows an MRAID reply in a WebView that loadAd builds, which turns every link the creative opens
 * into a reported click opened outside the app. getView hands that WebView out for embedding.
 * showAd instead wraps it full screen in a dialog, reveals a close button after
 * closeButtonDelayedSeconds, fires impression trackers and reports adShown. dismiss is reached
 * from the button or from the delayed end-card routine; it closes the dialog and reports adClosed.
 */
package com.ixtenix.ads.s2s.presenters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtenix.ads.barcode.FingerprintPayload;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.s2s.O7S2SAdType;
import com.ixtenix.ads.s2s.S2SAdapterEventCallback;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBaseJSBridge;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SFullpageJSBridge;
import com.ixtenix.ads.s2s.presenters.interfaces.MRAIDPresenter;
import com.ixtenix.ads.s2s.presenters.interfaces.SoftActionListener;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.ads.utils.s2s.S2SUtil;

/**
 * An MRAID reply in a WebView: a banner's view, or full screen (an interstitial or a VAST end
 * card) with a close button. A link the creative opens is a click: reported and opened outside.
 */
public class MRAIDPresenterImpl implements MRAIDPresenter {

    private final String html;
    private final Handler uiHandler;
    /**
     * Gives the base URL, trackers and user agent; when isEndCard is true it must be an
     * S2SFullpageJSBridge, as showAd casts it.
     */
    private final S2SBaseJSBridge javascriptBridge;
    private final S2SAdapterEventCallback callback;
    private final BaseConfig config;
    private final boolean isEndCard;
    /**
     * Seconds before the close button appears and before the end-card routine dismisses; 0 still
     * goes through a handler post.
     */
    private final int closeButtonDelayedSeconds;
    private WebView webView;
    private Dialog dialog;

    /**
     * Builds a presenter that is not an end card, with a close delay of 0 and no soft action
     * listener.
     */
    public MRAIDPresenterImpl(String html, Handler uiHandler, S2SBaseJSBridge javascriptBridge,
                              S2SAdapterEventCallback callback, BaseConfig config, DeviceSizeProvider deviceSizeProvider,
                              O7S2SAdType adType, boolean isDebugMode, boolean isRewarded,
                              FingerprintPayload payload, int fingerPrint) {
        this(html, uiHandler, javascriptBridge, callback, config, deviceSizeProvider, adType, isDebugMode,
                isRewarded, payload, fingerPrint, false, 0, null);
    }

    public MRAIDPresenterImpl(String html, Handler uiHandler, S2SBaseJSBridge javascriptBridge,
                              S2SAdapterEventCallback callback, BaseConfig config, DeviceSizeProvider deviceSizeProvider,
                              O7S2SAdType adType, boolean isDebugMode, boolean isRewarded,
                              FingerprintPayload payload, int fingerPrint, boolean isEndCard,
                              int closeButtonDelayedSeconds, SoftActionListener softActionListener) {
        this.html = html;
        this.uiHandler = uiHandler;
        this.javascriptBridge = javascriptBridge;
        this.callback = callback;
        this.config = config;
        this.isEndCard = isEndCard;
        this.closeButtonDelayedSeconds = closeButtonDelayedSeconds;
    }

    @Override
    public boolean loadAd(final Activity activity) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Returning true keeps the WebView from loading the URL itself, so every navigation is
            // taken as a click.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Reported first, before the outside launch is tried.
                callback.adClicked();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    // No browser: the click stays reported.
                }
                return true;
            }
        });
        // The bridge's base URL resolves relative paths in the markup; the load is not awaited and
        // loadAd reports true regardless.
        webView.loadDataWithBaseURL(javascriptBridge.getBaseUrl(), html, "text/html", "UTF-8", null);
        return true;
    }

    @Override
    public boolean showAd(Activity activity) {
        FrameLayout layout = new FrameLayout(activity);
        // Needs the WebView from loadAd; ViewGroup.addView rejects a null child.
        layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final TextView close = new TextView(activity);
        close.setText("X");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.DKGRAY);
        close.setGravity(Gravity.CENTER);
        close.setVisibility(View.GONE);
        layout.addView(close, new FrameLayout.LayoutParams(96, 96, Gravity.TOP | Gravity.RIGHT));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Delay in milliseconds: 5 seconds gives 5 * 1000L = 5000; the long factor keeps large
        // values from overflowing int.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                close.setVisibility(View.VISIBLE);
            }
        }, closeButtonDelayedSeconds * 1000L);
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(layout);
        // Not cancelable, so back does not close it; only dismiss does, which keeps adClosed
        // reported.
        dialog.setCancelable(false);
        dialog.show();
        // Fired once per showAd, after the dialog is up: the end-card set for end cards, the
        // normal set otherwise.
        S2SUtil.fireImpressionTrackers(isEndCard
                ? ((S2SFullpageJSBridge) javascriptBridge).getEndcardImpressionTrackers()
                : javascriptBridge.getImpressionTrackers(), javascriptBridge.getUserAgent(), config);
        callback.adShown();
        return true;
    }

    /**
     * The showing check makes a second call do nothing, so button and delayed routine together
     * report one adClosed, with fromUser false on both paths.
     */
    private void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            callback.adClosed(false);
        }
    }

    @Override
    public void fail() {
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void runDelayedEndCardClosingRoutine() {
        // Dismisses after the same close delay; if the dialog is already gone or was never shown,
        // dismiss does nothing.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, closeButtonDelayedSeconds * 1000L);
    }
}
