package com.belbelix.sdk.banner;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belbelix.sdk.banner.listeners.BannerAdCallback;
import com.belbelix.sdk.banner.validators.BannerAdValidator;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.HierarchyVisibilityChecker;

/**
 * A pool of banner ads, stored by their ad unit identifier.
 */
public class BannerAdPool {

  @NonNull
  private static final BannerAdSource bannerAdSource = new BannerAdSource(BannerAdCache.getDefault());

  private BannerAdPool() {
  }

  /**
   * Loads a banner ad.
   *
   * @param activity    the parent activity.
   * @param adUnitId    the ad unit identifier.
   * @param containerView    the container {@link ViewGroup}.
   * @param bannerSize  the {@link BannerSize}.
   * @return the requested {@code BannerAd}, or new if it doesn't exist in the pool.
   */
  @NonNull
  @UiThread
  @RequiresPermission(Manifest.permission.INTERNET)
  public static BannerAd load(@NonNull final Activity activity,
                              @NonNull final String adUnitId,
                              @NonNull final ViewGroup containerView,
                              @NonNull final BannerSize bannerSize)
  {
    return load(activity, adUnitId, containerView, bannerSize, null);
  }

  /**
   * Loads a banner ad and sets the provided callback.
   *
   * @param activity    the parent activity.
   * @param adUnitId    the ad unit identifier.
   * @param containerView    the container {@link ViewGroup}.
   * @param bannerSize  the {@link BannerSize}.
   * @param listener    the ad callback notifier.
   *
   * @return the requested {@code BannerAd}, or new if it doesn't exist in the pool.
   */
  @NonNull
  @UiThread
  @RequiresPermission(Manifest.permission.INTERNET)
  public static BannerAd load(@NonNull final Activity activity,
                              @NonNull final String adUnitId,
                              @NonNull final ViewGroup containerView,
                              @NonNull final BannerSize bannerSize,
                              @Nullable final BannerAdCallback listener)
  {
    // Only these three sizes are accepted; any other value throws before the pool is touched.
    if (bannerSize != BannerSize.BANNER_SIZE_320x50
        && bannerSize != BannerSize.BANNER_SIZE_728x90
        && bannerSize != BannerSize.BANNER_SIZE_300x250)
    {
      throw new IllegalArgumentException("Wrong bannerSize for BannerAd: "
          + bannerSize + "; Should be BANNER_SIZE_320x50, BANNER_SIZE_728x90 or BANNER_SIZE_300x250");
    }

    // Setting the web view to debug mode on KitKat or above for debuggable apps
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    // Reuses a pooled ad for this unit id only if the validator accepts it for the given activity,
    // container and size; otherwise a new one is built.
    BannerAd bannerAd = bannerAdSource.get(adUnitId, new BannerAdValidator(activity, containerView, bannerSize));
    if (bannerAd == null) {
      final AdUnitStorage adUnitStorage = AdUnitStorage.getInstance(adUnitId, AdType.BANNER);

      final BannerAdImpl bannerAdImpl = new BannerAdImpl(
          activity,
          containerView,
          adUnitId,
          bannerSize,
          new RefreshController(),
          new HierarchyVisibilityChecker(),
          adUnitStorage
      );
      final BannerAdAdSourceWrapper wrapper = new BannerAdAdSourceWrapper(bannerAdImpl, bannerAdSource);
      bannerAd = wrapper;
      // The wrapper, not the implementation, goes into the pool so later calls get the same object
      // back.
      bannerAdSource.put(wrapper);
    }
    // The callback is replaced on every call, so a null listener clears one set by an earlier call
    // on a reused ad.
    bannerAd.setCallback(listener);
    // Every load call starts a fresh request, including for an ad taken from the pool.
    bannerAd.reloadAd();

    return bannerAd;
  }
}
