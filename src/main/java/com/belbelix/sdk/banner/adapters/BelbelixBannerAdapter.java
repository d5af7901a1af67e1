/*
 * Shows an MRAID HTML creative as a banner and reports its events to a mediation listener. loadAd
 * builds an MRAIDView from the HTML, and when that view reports it has loaded, the adapter places
 * it in the parent ViewGroup and signals onBannerLoaded. Activity pause and resume are passed on
 * to the view. invalidateAd destroys the view and sets isDestroyed, after which loads, impressions
 * and most MRAID callbacks return without effect. A browser open from the creative starts an
 * ACTION_VIEW activity, and the first one that starts is reported as a click.
 */
package com.belbelix.sdk.banner.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.belbelix.sdk.banner.mediation.BannerMediationAdapter;
import com.belbelix.sdk.banner.mediation.BannerMediationListener;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mraid.MRAIDNativeFeatureListener;
import com.belbelix.sdk.mraid.MRAIDView;
import com.belbelix.sdk.mraid.MRAIDViewListener;
import com.belbelix.sdk.network.parsers.Callbacks;

/**
 * Basic implementation for MRAID BannerAd.
 */
public class BelbelixBannerAdapter implements BannerMediationAdapter,
        MRAIDViewListener,
        MRAIDNativeFeatureListener {

    @NonNull
    private final Activity activity;
    @NonNull
    private final ViewGroup viewGroup;
    @NonNull
    private final String html;
    @NonNull
    private final Callbacks callbacks;
    @NonNull
    private final BannerMediationListener mediationListener;

    /**
     * Set by the first browser open that starts an activity, so onBannerClicked fires at most once
     * per adapter.
     */
    private boolean clicked;
    /**
     * Null before loadAd and after invalidateAd; mraidViewLoaded compares callbacks against it by
     * reference.
     */
    @Nullable
    @VisibleForTesting
    MRAIDView mraidView;
    /**
     * Set by invalidateAd and never cleared, so a destroyed adapter cannot be loaded again and a
     * new instance is needed.
     */
    private boolean isDestroyed;

    public BelbelixBannerAdapter(@NonNull Activity activity,
                           @NonNull ViewGroup parentView,
                           @Nullable String html,
                           @NonNull Callbacks callbacks,
                           @NonNull BannerMediationListener mediationListener)
            throws InvalidConfigurationException {

        this.activity = activity;
        this.viewGroup = parentView;

        // TextUtils.isEmpty is true for both null and "", so missing markup fails here at
        // construction rather than later at load.
        if (TextUtils.isEmpty(html)) {
            throw new InvalidConfigurationException("MRAID controller received " +
                    "illegal one or more parameters");
        }
        this.html = html;

        this.callbacks = callbacks;
        this.mediationListener = mediationListener;
    }

    @Override
    @UiThread
    public void onActivityResumed() {
        if (mraidView != null) {
            mraidView.onResume();
        }
    }

    @Override
    @UiThread
    public void onActivityPaused() {
        if (mraidView != null) {
            mraidView.onPause();
        }
    }

    @Override
    @UiThread
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    @UiThread
    public void loadAd() {
        if (isDestroyed) {
            return;
        }
        // This adapter is both the view listener and the native-feature listener; the view is only
        // attached to the parent once mraidViewLoaded reports it.
        mraidView = new MRAIDView(activity, html, this, this, false);
        mediationListener.onStartLoad();
    }

    @Override
    public void interruptLoadAd() {
        if (isDestroyed) {
            return;
        }
        // invalidateAd sets isDestroyed, so a second interrupt returns at the guard above and only
        // one failure is reported.
        invalidateAd();
        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    public void invalidateAd() {
        // Set even when no view was created yet, so a later loadAd becomes a no-op.
        isDestroyed = true;
        if (mraidView != null) {
            mraidView.destroy();
            // Clearing the reference makes the lifecycle forwards and registerImpression skip the
            // destroyed view.
            mraidView = null;
        }
    }

    @Override
    @UiThread
    public void registerImpression() {
        if (isDestroyed) {
            return;
        }
        // An impression is reported only while a view exists, that is, after loadAd and before
        // invalidateAd.
        if (mraidView != null) {
            mediationListener.onBannerShow(callbacks.impressionUrls);
        }
    }

    /**
     * ======================
     * MRAID CALLBACKS SECTION
     * ======================
     */

    @Override
    public void mraidViewLoaded(final MRAIDView mraidView) {
        if (isDestroyed) {
            return;
        }

        // The parameter shadows the field; the reference check drops a loaded callback from any
        // view other than the current one.
        if (mraidView == this.mraidView && this.mraidView != null) {
            // Clears whatever the parent held before, so it shows only this banner.
            viewGroup.removeAllViews();
            viewGroup.addView(this.mraidView);
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void mraidViewExpand(final MRAIDView mraidView) {
        // do nothing
    }

    @Override
    public void mraidViewClose(final MRAIDView mraidView) {
        if (isDestroyed) {
            return;
        }

        mediationListener.onBannerClose();
    }

    @Override
    public void mraidViewUnload(final MRAIDView mraidView) {
        if (isDestroyed) {
            return;
        }

        // An unload from the view is reported to mediation as a failed load with ERROR.
        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    public void mraidNativeFeatureCallTel(final String s) {
        // do nothing
    }

    @Override
    public void mraidNativeFeatureCreateCalendarEvent(final String s) {
        // do nothing
    }

    @Override
    public void mraidNativeFeaturePlayVideo(final String s) {
        // do nothing
    }

    /**
     * Every open tries to launch a browser, but only the first one counts as a click for this adapter.
     */
    @Override
    public void mraidNativeFeatureOpenBrowser(final String url) {
        if (isDestroyed || url == null) {
            return;
        }

        try {
            activity.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no activity able to open the URL, the method returns before the click flag is
            // touched, so a failed open is not counted.
            return;
        }
        // For example, the first successful open reports the click and impression URLs; a second
        // open still launches the browser but reports nothing.
        if (!clicked) {
            clicked = true;
            mediationListener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);
        }
    }

    @Override
    public void mraidNativeFeatureStorePicture(final String s) {
        // do nothing
    }

    @Override
    public void mraidNativeFeatureSendSms(final String s) {
        // do nothing
    }
}
