package com.ixtenix.funnetworks.ui.videogallery.webview;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view whose pages may play their videos fullscreen: VideoEnabledWebChromeClient shows them,
 * and the page's script tells the end of an HTML5 video through _VideoEnabledWebView.notifyVideoEnd.
 */
public class VideoEnabledWebView extends WebView {

	private final VideoEnabledWebChromeClient chromeClient;

	public VideoEnabledWebView(Activity activity) {
		super(activity);
		// Scripts must run for the page to call notifyVideoEnd.
		getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link loads inside this view instead of handing them to
		// another app.
		setWebViewClient(new WebViewClient());
		chromeClient = new VideoEnabledWebChromeClient(this, activity);
		setWebChromeClient(chromeClient);
		// Only methods marked @JavascriptInterface are reachable from the page's script.
		addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void notifyVideoEnd() {
				// Script calls arrive on a background thread.
				post(new Runnable() {
					@Override
					public void run() {
						chromeClient.onHideCustomView();
					}
				});
			}
		}, "_VideoEnabledWebView");
	}

	/**
	 * Returns true when a fullscreen video took the back press.
	 */
	public boolean onBackPressed() {
		return chromeClient.onBackPressed();
	}
}
