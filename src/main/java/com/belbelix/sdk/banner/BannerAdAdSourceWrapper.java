/*
 * Lets a banner ad be registered with an ad source. The superclass takes the wrapped ad and its
 * source, and each banner-specific method here forwards unchanged to the wrapped ad. Auto-refresh,
 * callback, container and size therefore always reflect the wrapped ad's own state.
 */
package com.belbelix.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.belbelix.sdk.banner.listeners.BannerAdCallback;
import com.belbelix.sdk.base.AdSource;
import com.belbelix.sdk.base.AdSourceWrapper;
import com.belbelix.sdk.mediation.BannerSize;

class BannerAdAdSourceWrapper extends AdSourceWrapper<BannerAd> implements BannerAd {

  BannerAdAdSourceWrapper(@NonNull final BannerAd ad,
                          @NonNull final AdSource<BannerAd, ? extends BannerAd> adSource) {
    // Every override below reads the inherited ad field, the instance handed to this constructor.
    super(ad, adSource);
  }

  @Override
  public boolean isAutoRefreshEnabled() {
    return ad.isAutoRefreshEnabled();
  }

  @Override
  public void setAutoRefreshEnabled(final boolean enabled) {
    ad.setAutoRefreshEnabled(enabled);
  }

  @Nullable
  @Override
  public BannerAdCallback getCallback() {
    return ad.getCallback();
  }

  @Override
  public void setCallback(@Nullable final BannerAdCallback callback) {
    ad.setCallback(callback);
  }

  @NonNull
  @Override
  public ViewGroup getContainerView() {
    return ad.getContainerView();
  }

  @NonNull
  @Override
  public BannerSize getBannerSize() {
    return ad.getBannerSize();
  }

}
