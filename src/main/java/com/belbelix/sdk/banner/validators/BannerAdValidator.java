/*
 * Checks that a cached BannerAd was built for the caller's Context, BannerSize and ViewGroup,
 * logging a warning and returning false at the first one that differs.
 */
package com.belbelix.sdk.banner.validators;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.belbelix.sdk.banner.BannerAd;
import com.belbelix.sdk.base.validators.AdSourceValidator;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.BannerSize;

/**
 * Before {@link BannerAd} is loaded, this validator checks if
 * it's initialization parameters are the same with the
 * ones that were used to create this {@link BannerAd}.
 */
public class BannerAdValidator implements AdSourceValidator<BannerAd> {

    @NonNull
    private final Context context;

    @NonNull
    private final BannerSize bannerSize;

    @NonNull
    private final ViewGroup containerView;

    public BannerAdValidator(@NonNull final Context context,
                             @NonNull final ViewGroup containerView,
                             @NonNull final BannerSize bannerSize) {
        this.context = context;
        this.containerView = containerView;
        this.bannerSize = bannerSize;
    }

    @Override
    public boolean isValid(@NonNull final BannerAd ad) {

        // All three checks compare references, so an equal but distinct object counts as
        // different.
        if (ad.getContext() != context) {
            // Reusing an ad tied to another context would keep that context alive through the ad.
            Logger.warn("Ad is already initialized for different context. Possible memory leak may occur.");
            return false;
        }

        if (ad.getBannerSize() != bannerSize) {
            Logger.warn("Ad is already initialized with different BannerSize.");
            return false;
        }

        if (ad.getContainerView() != containerView) {
            Logger.warn("Ad is already initialized with different ViewGroup.");
            return false;
        }
        // Reached only when context, size and container are all the same instances.
        return true;
    }
}
