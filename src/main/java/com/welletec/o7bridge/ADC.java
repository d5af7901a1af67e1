/*
 * Bridges the ad SDK's banner, rewarded-video and video-gallery features to Unity, reporting their
 * events as short strings through UnitySendMessage to a game object named by setMonitor. onCreate
 * must run first: it fetches the ad objects and registers one Delegate for every callback.
 * encloseForBannerPlacement must run before any banner call, because it builds the views those
 * calls use. The banner sits in a vertical layout overlaid on the Unity view, above or below a
 * weighted spacer. Banner attach, detach and layout changes update shared height and visibility
 * state under gStatusLock and raise one "BH" event, which stays pending until Unity reads the
 * height.
 */
package com.welletec.o7bridge;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;

import com.ixtenix.funnetworks.ui.obstructions.DisplaySafeArea;
import com.ixtenix.funnetworks.ui.videogallery.VideoGalleryCallback;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7BannerAd;
import com.ixtenix.ads.interfaces.O7FullpageAd;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7sdksample.Preferences;
import com.unity3d.player.UnityPlayer;

public class ADC {
	private static O7FullpageAd gRewardedAds;
	private static O7BannerAd gBannerAds;
	private static LinearLayout gBannerLayoutView;
	private static FrameLayout gBannerView;
	/**
	 * Tracks whether the SDK is currently showing the banner, so pauseBanner and resumeBanner call
	 * hide and show only on a real change.
	 */
	private static boolean gBannerAdsResumed;
	private static Delegate gDelegate;
	
	/**
	 * Name of the Unity game object that receives messages. While it is null, messages are
	 * dropped, except the pending height event, which setMonitor resends.
	 */
	private static String gMonitor;
	private static boolean gBannerBottomPosition;
	private static int gBannerViewHeight;
	private static int gBannerViewVisibility = View.GONE;
	/**
	 * True from the moment a height change is announced until getBannerAdHeight reads it. While it
	 * is true, further changes send no extra message.
	 */
	private static boolean gBannerHeightNotRead;
	private static boolean gBannerViewAttached;

	/**
	 * Guards the monitor name and the banner status fields, which view callbacks write and
	 * getBannerAdHeight reads.
	 */
	private final static Object gStatusLock = new Object();

	
	public static void onCreate() {
		gRewardedAds = O7SDK.getRewardedVideos();
		gBannerAds = O7SDK.getBanners();
		gDelegate = new Delegate();
		gRewardedAds.setCallback(gDelegate);
		gBannerAds.setCallback(gDelegate);
		gRewardedAds.setSoftCallback(gDelegate);
	}

	public static void onDestroy() {
		gBannerView = null;
		gBannerLayoutView = null;
		gBannerBottomPosition = false;
		gBannerAdsResumed = false;
		
		// Callbacks are detached before the references are dropped so the SDK stops calling the
		// Delegate. The monitor name and the banner height state are left as they are.
		gRewardedAds.setCallback(null);
		gBannerAds.setCallback(null);
		gRewardedAds.setSoftCallback(null);

		gRewardedAds = null;
		gBannerAds = null;
	}

	public static View encloseForBannerPlacement(Activity activity, UnityPlayer gameView) {
		FrameLayout placeholderView = new FrameLayout(activity);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		// Zero height with weight 1 makes the spacer take all leftover height, pushing the banner
		// to the top or bottom edge depending on its index.
		LinearLayout.LayoutParams zeroHeightLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		zeroHeightLayoutParams.weight = 1;

		placeholderView.addView(gameView, layoutParams);

		gBannerLayoutView = new LinearLayout(activity);
		gBannerView = new FrameLayout(activity);
		Space space = new Space(activity);

		gBannerLayoutView.setOrientation(LinearLayout.VERTICAL);
		gBannerLayoutView.addView(space, zeroHeightLayoutParams);

		// One listener handles both attach and layout events of the banner container. The
		// container itself is added to the layout only by showBannerAd.
		BannerListener bannerListener = new BannerListener();
		gBannerView.addOnAttachStateChangeListener(bannerListener);
		gBannerView.addOnLayoutChangeListener(bannerListener);

		placeholderView.addView(gBannerLayoutView, layoutParams);
		return placeholderView;
	}

	public static void showBannerAd() {
		// Adding a view that already has a parent throws, so this must not be called while the
		// banner is shown.
		insertBannerView(gBannerBottomPosition);
	}

	public static void hideBannerAd() {
		gBannerLayoutView.removeView(gBannerView);
	}

	//Make sure you update this from a GUI Thread
	private static void updateBannerView(DisplaySafeArea safeArea){
		// Layout params exist only after the banner has been added to the layout, so margins are
		// applied only then. LinearLayout params are margin params, which makes the cast hold.
		if (gBannerView.getLayoutParams() != null) {
			ViewGroup.MarginLayoutParams bannerViewLayoutParams = (ViewGroup.MarginLayoutParams) gBannerView.getLayoutParams();
			bannerViewLayoutParams.setMargins(safeArea.getLeft(), safeArea.getTop(), safeArea.getRight(), safeArea.getBottom());
			gBannerView.setLayoutParams(bannerViewLayoutParams);
		}
	}

	public static void setBannerBottomPosition(boolean bottomPosition) {
		gBannerBottomPosition = bottomPosition;
		// When the banner is detached, only the stored position changes; it takes effect at the
		// next showBannerAd.
		final boolean bannerAttached = gBannerView.getParent() != null;
		if (bannerAttached) {
			gBannerLayoutView.removeView(gBannerView);
			insertBannerView(gBannerBottomPosition);
		}
	}

	public static int getBannerAdHeight() {
		int height;
		synchronized (gStatusLock) {
    		// A detached or hidden banner reports a height of 0. For example, a banner that is
    		// attached, visible and laid out 150 pixels tall returns 150.
    		if (gBannerViewAttached && gBannerViewVisibility == View.VISIBLE) {
    			height = gBannerViewHeight;
    		} else {
    			height = 0;
    		}
    		// Clearing the flag re-arms sendBannerAdHeightChanged, so the next change produces a
    		// new event.
    		gBannerHeightNotRead = false;
		}
		return height;
	}

	public static void pauseBanner() {
		if (gBannerAdsResumed == true) {
			gBannerAds.hide();
		}

		gBannerAdsResumed = false;
	} 

	public static void resumeBanner() {
		if (gBannerAdsResumed == false) {
			// The banner container is passed as the view the SDK shows the ad in.
			gBannerAds.show(UnityPlayer.currentActivity, gBannerView);
		}

		gBannerAdsResumed = true;
	}

	public static void fetchRewardedVideoAd() {
		
		gRewardedAds.fetch(UnityPlayer.currentActivity);
	}

	public static void showRewardedVideoAd() {
		gRewardedAds.show(UnityPlayer.currentActivity);
	}
	
	public static void openVideoGallery() {
		O7SDK.openVideoGallery(gDelegate);
	}

	public static void showAdsDebugMenu() {
		Intent debugMenu = new Intent(UnityPlayer.currentActivity, Preferences.class);
        UnityPlayer.currentActivity.startActivity(debugMenu);
	}

	private static void insertBannerView(boolean bottomPosition) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		// Index 1 places the banner after the spacer, at the bottom edge; index 0 places it before
		// the spacer, at the top edge.
		if (bottomPosition) {
			gBannerLayoutView.addView(gBannerView, 1, layoutParams);
		} else {
			gBannerLayoutView.addView(gBannerView, 0, layoutParams);
		}
	}

	public static void setMonitor(String monitor) {
		synchronized (gStatusLock) {
			gMonitor = monitor;
			// A height change that was announced but not yet read, including one raised before any
			// monitor existed, is re-sent to the new monitor.
			if (gMonitor != null && gBannerHeightNotRead == true)
				UnityPlayer.UnitySendMessage(gMonitor, "AdEvent", "BH");
		}
	}


	private static class BannerListener implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener {
		@Override
		public void onViewAttachedToWindow(View v) {
			// Visibility is read on the callback thread, then stored with the attach state under
			// the lock by sendBannerAdHeightChanged.
			final int visibility = v.getVisibility();
			
			sendBannerAdHeightChanged(new Runnable() {
				@Override
				public void run() {
					updateBannerView(O7SDK.getSafeArea());
					gBannerViewAttached = true;
					gBannerViewVisibility = visibility;
				}
			});
		}

		@Override
		public void onViewDetachedFromWindow(View v) {
			final int visibility = v.getVisibility();
			
			sendBannerAdHeightChanged(new Runnable() {
				@Override
				public void run() {
					updateBannerView(O7SDK.getSafeArea());
					gBannerViewAttached = false;
					gBannerViewVisibility = visibility;
				}
			});
		}

		@Override
		public void onLayoutChange(View v, final int left, final int top, final int right, final int bottom,
				int oldLeft, int oldTop, int oldRight, int oldBottom) {
			
			final int visibility = v.getVisibility();
			// For example, top 1800 and bottom 1950 give a height of 150. Events that change
			// neither height nor visibility are ignored.
			final int height = bottom - top;
			if (gBannerViewHeight != height || gBannerViewVisibility != visibility) {
				sendBannerAdHeightChanged(new Runnable() {
					@Override
					public void run() {
						updateBannerView(O7SDK.getSafeArea());
						gBannerViewHeight = height;
						gBannerViewVisibility = visibility;
					}
				});
			}
		}
	}

	private static void sendBannerAdHeightChanged(Runnable updater) {
		synchronized (gStatusLock) {
			// The updater runs under the lock, so getBannerAdHeight never sees height, visibility
			// and attach state from different updates.
			updater.run();
			// Only the first change since the last read sends "BH"; later changes just update
			// state. The flag is set even with no monitor, which lets setMonitor deliver the event
			// later.
			if (gBannerHeightNotRead == false) {
				gBannerHeightNotRead = true;
				if (gMonitor != null)
					UnityPlayer.UnitySendMessage(gMonitor, "AdEvent", "BH");
			}
		}
	}

	private static void sendSoftPause(O7AdType adType, boolean paused)
	{
		// For example, a rewarded ad's soft pause gives "R1" and its resume gives "R0".
		String serialised = symbolForAdType(adType) + (paused ? "1" : "0");
		synchronized (gStatusLock) {
			if (gMonitor != null)
				UnityPlayer.UnitySendMessage(gMonitor, "SoftPause", serialised);
		}
	}

	private static void sendAdEvent(O7AdType adType, String eventCode)
	{
		// The message is the ad type letter followed by the event code; for example, a banner load
		// success gives "BT".
		String serialised = symbolForAdType(adType) + eventCode;
		synchronized (gStatusLock) {
			if (gMonitor != null)
				UnityPlayer.UnitySendMessage(gMonitor, "AdEvent", serialised);
		}
	}
	
	private static void sendVideoGalleryDialogState(String state) {
		final String G = "G";
		// Gallery dialog state goes on the SoftPause channel as "G1" or "G0", alongside ad soft
		// pauses.
		String serialised = G + state;
		synchronized (gStatusLock) {
			if (gMonitor != null)
				UnityPlayer.UnitySendMessage(gMonitor, "SoftPause", serialised);
		}
	}
	
	private static void sendVideoGalleryEvent(String state) {
		final String G = "G";
		String serialised = G + state;
		synchronized (gStatusLock) {
			if (gMonitor != null)
				UnityPlayer.UnitySendMessage(gMonitor, "AdEvent", serialised);
		}
	}

	private static String symbolForAdType(O7AdType adType)
	{
		final String R = "R";
		final String B = "B";
		final String I = "I";

		// Any other ad type throws, and the exception propagates out of the SDK callback that
		// triggered it.
		switch (adType) {
			case REWARDED: return R;
			case BANNER: return B;
			case INTERSTITIAL: return I;
			default: throw new RuntimeException("Ad type not recognised");
		}
	}

	/**
	 * Translates SDK callbacks into event codes: S for show success, F for show failure, T for
	 * load success, G for load failure, K or O for a click, and C for closed.
	 */
	private static class Delegate implements O7AdCallbacks, O7SoftCallbacks, VideoGalleryCallback {
		public void onAdShowSuccess(O7AdInfo adInfo) {
			sendAdEvent(adInfo.getAdType(), "S");
		}

		public void onAdShowFail(O7AdType adType) {
			sendAdEvent(adType, "F");
		}

		public void onAdLoadSuccess(O7AdInfo adInfo) {
			sendAdEvent(adInfo.getAdType(), "T");
		}

		public void onAdLoadFail(O7AdType adType) {
			sendAdEvent(adType, "G");
		}

		public void onAdClosed(O7AdInfo adInfo, boolean reward) {
			O7AdType adType = adInfo.getAdType();
			// A rewarded close sends "R" plus the provider identifier. A rewarded video closed
			// without reward sends "F", the same code as a show failure. Every close then also
			// sends "C".
			if (reward == true) {
				sendAdEvent(adType, "R" + adInfo.getAdapter().getAdProviderBEIdentifier());
			} else if (adInfo.getAdType() == O7AdType.REWARDED) {
				sendAdEvent(adType, "F");
			}

			sendAdEvent(adType, "C");
		}

		public void onAdClicked(O7AdInfo adInfo) {
			// Clicks on the SDK's offline adapter are reported as "O", all others as "K".
			boolean offlineAd = adInfo.getAdapter().getName().equals("o7offline");
			sendAdEvent(adInfo.getAdType(), offlineAd ? "O" : "K");
		}

		public void softPause(O7AdInfo adInfo) {
			sendSoftPause(adInfo.getAdType(), true);
		}

		public void softResume(O7AdInfo adInfo) {
			sendSoftPause(adInfo.getAdType(), false);
		}

		/**
		 * Gallery start sends "GS" on AdEvent and "G1" on SoftPause; finish sends "GC" and "G0".
		 */
		public void onVideoGalleryStart() {
			sendVideoGalleryEvent("S");
			sendVideoGalleryDialogState("1");
		}
		
		public void onVideoGalleryFinish() {
			sendVideoGalleryEvent("C");
			sendVideoGalleryDialogState("0");
		}

	}

	/**
	 * Reapplies safe-area margins to the banner. Nothing happens until the banner has been added
	 * to the layout.
	 */
	public static void handleDisplayObstruction(DisplaySafeArea displaySafeArea) {
		updateBannerView(displaySafeArea);
	}
}
