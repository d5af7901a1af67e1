/*
 * Lets a WebView show HTML video full screen. When the page asks for a custom view, the video's
 * container is added on top of the web view and the window is switched to full screen and
 * landscape, with the state kept in the fields below. onHideCustomView removes the view and sets
 * the window back to portrait. It is reached from WebView itself, from the host's back handling
 * through onBackPressed, or from the player finishing or failing.
 */
package com.ixtenix.funnetworks.ui.videogallery.webview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class VideoEnabledWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private VideoEnabledWebView webView;
	/**
	 * True only between a handled onShowCustomView and the next onHideCustomView; it guards
	 * onHideCustomView, so repeated hides do nothing.
	 */
	private boolean isVideoFullscreen;
	private FrameLayout videoViewContainer;
	private CustomViewCallback videoViewCallback;
	private Activity activity;

	VideoEnabledWebChromeClient(VideoEnabledWebView webView, Activity activity) {
		this.webView = webView;
		this.isVideoFullscreen = false;
		this.activity = activity;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Views that are not a FrameLayout are ignored, and the fullscreen state stays unchanged.
		if (view instanceof FrameLayout) {
			FrameLayout frameLayout = (FrameLayout) view;
			View focusedChild = frameLayout.getFocusedChild();

			this.isVideoFullscreen = true;
			this.videoViewContainer = frameLayout;
			this.videoViewCallback = callback;

			webView.addView(videoViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			webView.setVisibility(View.VISIBLE);

			// A native VideoView reports completion and errors straight to this class. For a
			// SurfaceView with JavaScript on, the script below instead hooks the 'ended' event of
			// the page's first video element and calls notifyVideoEnd on the object exposed to the
			// page as _VideoEnabledWebView.
			if (focusedChild instanceof VideoView) {
				VideoView videoView = (VideoView) focusedChild;
				videoView.setOnCompletionListener(this);
				videoView.setOnErrorListener(this);
			} 
			else if (webView != null && webView.getSettings().getJavaScriptEnabled() && focusedChild instanceof SurfaceView) {
				String js = "javascript:";
				js += "var _ytrp_html5_video_last;";
				js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
				// The last-seen check keeps a second show of the same video element from adding
				// another listener.
				js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
				{
					js += "_ytrp_html5_video_last = _ytrp_html5_video;";
					js += "function _ytrp_html5_video_ended() {";
					{
						js += "_VideoEnabledWebView.notifyVideoEnd();";            						
					}
					js += "}";
					js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
				}
				js += "}";
				webView.loadUrl(js);  
			}

			toggledFullscreen(true);
		}
	}

	private void toggledFullscreen(boolean fullscreen) {
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

		if (fullscreen) {
			attrs.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; 
		}
		else {
			attrs.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		
		activity.getWindow().setAttributes(attrs);

		if (fullscreen)
		{
			activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{ 
			activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); 
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) { 
		onShowCustomView(view, callback);
	}

	@Override
	public void onHideCustomView() {
		if (isVideoFullscreen) {
			webView.removeView(videoViewContainer);

			// The callback's onCustomViewHidden is skipped when its class name contains
			// ".chromium."; the fields are cleared either way.
			if (videoViewCallback != null && !videoViewCallback.getClass().getName().contains(".chromium.")) {
				videoViewCallback.onCustomViewHidden();
			}

			isVideoFullscreen = false;
			videoViewCallback = null;
			videoViewContainer = null;
			toggledFullscreen(false);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion next, which closes the fullscreen
		// view.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onHideCustomView();
	}

	boolean onBackPressed() {
		if (isVideoFullscreen) {
			onHideCustomView();
			return true;
		} else {
			return false;
		}
	}

	boolean isVideoFullscreen() {
		return isVideoFullscreen;
	}
}
