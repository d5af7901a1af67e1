/*
 * Keeps native ad wrappers in an AdCache keyed by string, adding synchronization on this source to
 * put and remove, while onRemove takes no action for native ads.
 */
package com.belbelix.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.AdSource;
import com.belbelix.sdk.base.cache.AdCache;

class NativeAdSource extends AdSource<NativeAd, NativeAdAdSourceWrapper> {

    protected NativeAdSource(@NonNull AdCache<String, NativeAdAdSourceWrapper> adCache) {
        super(adCache);
    }

    @Nullable
    @Override
    protected synchronized NativeAdAdSourceWrapper put(@NonNull NativeAdAdSourceWrapper adWrapper) {
        return super.put(adWrapper);
    }

    @Nullable
    @Override
    protected synchronized NativeAdAdSourceWrapper remove(@NonNull String key) {
        return super.remove(key);
    }

    /**
     * Left empty, so removing a wrapper never touches the native ad itself.
     */
    @Override
    protected void onRemove(@NonNull NativeAd currentAd) {
    }
}
