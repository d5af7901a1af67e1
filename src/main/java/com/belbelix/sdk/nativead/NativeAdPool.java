package com.belbelix.sdk.nativead;

import android.Manifest.permission;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;

import com.belbelix.sdk.base.validators.AdSourceValidator;
import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.nativead.NativeAdView.Attributes;
import com.belbelix.sdk.nativead.NativeAdView.Builder;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;
import com.belbelix.sdk.nativead.validators.NativeAdSourceValidator;

/**
 * Static entry points over one process-wide ad source backed by the default cache. The private
 * constructor keeps the class from being instantiated.
 */
public class NativeAdPool {

    /**
     * This single shared source means every load call, from any caller, looks up and stores ads in
     * the same place.
     */
    @NonNull
    private static final NativeAdSource AD_SOURCE = new NativeAdSource(NativeAdCache.getDefault());

    private NativeAdPool() {
    }

    /**
     * Loads a native ad
     *
     * @param context the {@link Context}
     * @param adUnitId the ad unit id that was provided when the ad was created
     * @return returns the original ad instance
     * @see #load(Context, String, NativeAdCallback)
     * @see #load(Context, String, Attributes, NativeAdCallback)
     * @see #load(Context, String, Builder)
     * @see #load(Context, String, Builder, NativeAdCallback)
     * @see #load(Context, String, Builder, Attributes)
     * @see #load(Context, String, Builder, Attributes, NativeAdCallback)
     * @see #load(Context, String, Builder, Attributes, NativeAdCallback, NativeAdConfig)
     */
    @NonNull
    @UiThread
    @RequiresPermission(permission.INTERNET)
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId) {

        // Each overload passes null for the values it omits and ends in the six-argument load.
        return load(context, adUnitId, null, null, null);
    }

    /**
     * Loads a native ad and sets listener
     *
     * @param context the {@link Context}
     * @param adUnitId the ad unit id that was provided when the ad was created
     * @param callback the {@link NativeAdCallback}
     * @return returns the original ad instance
     */
    @NonNull
    @UiThread
    @RequiresPermission(permission.INTERNET)
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId,
                                @Nullable final NativeAdCallback callback) {

        return load(context, adUnitId, null, null, callback);
    }

    /**
     * Loads a native ad and sets builder
     *
     * @param context the {@link Context}
     * @param adUnitId the ad unit id that was provided when the ad was created
     * @param viewBuilder the {@link Builder}
     * @return returns the original ad instance
     */
    @NonNull
    @UiThread
    @RequiresPermission(permission.INTERNET)
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId,
                                @Nullable final Builder viewBuilder) {

        return load(context, adUnitId, viewBuilder, null, null);
    }

    /**
     * Loads a native ad, sets builder and listener
     *
     * @param context the {@link Context}
     * @param adUnitId the ad unit id that was provided when the ad was created
     * @param viewBuilder the {@link Builder}
     * @param callback the {@link NativeAdCallback}
     * @return returns the original ad instance
     */
    @NonNull
    @UiThread
    @RequiresPermission(permission.INTERNET)
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId,
                                @Nullable final Builder viewBuilder,
                                @Nullable final NativeAdCallback callback) {

        return load(context, adUnitId, viewBuilder, null, callback);
    }

    /**
     * Loads a native ad, sets attributes and listener
     *
     * @param context the {@link Context}
     * @param adUnitId the ad unit id that was provided when the ad was created
     * @param viewAttributes the {@link Attributes}
     * @param callback the {@link NativeAdCallback}
     * @return returns the original ad instance
     */
    @NonNull
    @UiThread
    @RequiresPermission(permission.INTERNET)
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId,
                                @Nullable final Attributes viewAttributes,
                                @Nullable final NativeAdCallback callback) {

        return load(context, adUnitId, null, viewAttributes, callback);
    }

    /**
     * Loads a native ad, sets builder and attributes
     *
     * @param context the {@link Context}
     * @param adUnitId the ad unit id that was provided when the ad was created
     * @param viewBuilder the {@link Builder}
     * @param viewAttributes the {@link Attributes}
     * @return returns the original ad instance
     */
    @NonNull
    @UiThread
    @RequiresPermission(permission.INTERNET)
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId,
                                @Nullable final Builder viewBuilder,
                                @Nullable final Attributes viewAttributes) {

        return load(context, adUnitId, viewBuilder, viewAttributes, null);
    }

    /**
     * Loads a native ad, sets builder, attributes and listener
     *
     * @param context the {@link Context}
     * @param adUnitId the ad unit id that was provided when the ad was created
     * @param viewBuilder the {@link Builder}
     * @param viewAttributes the {@link Attributes}
     * @param callback the {@link NativeAdCallback}
     * @return returns the original ad instance
     */
    @NonNull
    @UiThread
    @RequiresPermission(permission.INTERNET)
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId,
                                @Nullable final Builder viewBuilder,
                                @Nullable final Attributes viewAttributes,
                                @Nullable final NativeAdCallback callback) {

        // No config is passed here; the deprecated overload is reached with a null config.
        return load(context, adUnitId, viewBuilder, viewAttributes, callback, null);
    }

    /**
     * Loads a native ad, sets builder, attributes, listener and config
     *
     * @param context the {@link Context}
     * @param adUnitId the ad unit id that was provided when the ad was created
     * @param viewBuilder the {@link Builder}
     * @param viewAttributes the {@link Attributes}
     * @param callback the {@link NativeAdCallback}
     * @param adConfig the {@link NativeAdConfig}
     * @return returns the original ad instance
     */
    @NonNull
    @UiThread
    @Deprecated
    @RequiresPermission(permission.INTERNET)
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId,
                                @Nullable final Builder viewBuilder,
                                @Nullable final Attributes viewAttributes,
                                @Nullable final NativeAdCallback callback,
                                @Nullable final NativeAdConfig adConfig) {

        // A cached wrapper for this ad unit comes back only if it passes the validator for this
        // context, builder and attributes. Otherwise null is returned and a new ad is built.
        final NativeAdAdSourceWrapper adWrapper = (NativeAdAdSourceWrapper) AD_SOURCE.get(
                adUnitId,
                new AdSourceValidator[]{new NativeAdSourceValidator(context, viewBuilder, viewAttributes)}
        );

        // On a miss, the new wrapper is stored before loading, so a later call with the same unit
        // id and matching parameters gets this same instance back.
        if (adWrapper == null) {
            final NativeAdImpl nativeAd = new NativeAdImpl(
                    context,
                    adUnitId,
                    viewBuilder,
                    viewAttributes,
                    new StandaloneVisibilityChecker(),
                    null,
                    adConfig,
                    viewBuilder == DynamicNativeAdView.BUILDER);
            final NativeAdAdSourceWrapper newAdWrapper = new NativeAdAdSourceWrapper(
                    nativeAd,
                    AD_SOURCE);
            AD_SOURCE.put(newAdWrapper);

            // On both paths the callback is replaced, even with null, and the ad is reloaded. A
            // cache hit never returns stale content without a reload.
            newAdWrapper.setCallback(callback);
            newAdWrapper.reloadAd();
            return newAdWrapper;
        } else {
            // The previous callback on a reused wrapper is overwritten by this call's callback.
            adWrapper.setCallback(callback);
            adWrapper.reloadAd();
            return adWrapper;
        }
    }
}
