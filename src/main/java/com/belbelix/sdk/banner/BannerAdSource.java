/*
 * A banner-specific ad source over an AdCache of wrappers keyed by string. put and remove only
 * wrap the inherited behaviour in synchronization on this instance, so concurrent registrations
 * and removals are serialized.
 */
package com.belbelix.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.LifecycleAdSource;
import com.belbelix.sdk.base.cache.AdCache;

class BannerAdSource extends LifecycleAdSource<BannerAd, BannerAdAdSourceWrapper> {

  BannerAdSource(@NonNull final AdCache<String, BannerAdAdSourceWrapper> adCache) {
    super(adCache);
  }

  @Nullable
  @Override
  public synchronized BannerAdAdSourceWrapper put(@NonNull final BannerAdAdSourceWrapper ad) {
    return super.put(ad);
  }

  @Nullable
  @Override
  public synchronized BannerAdAdSourceWrapper remove(@NonNull final String adId) {
    return super.remove(adId);
  }
}
