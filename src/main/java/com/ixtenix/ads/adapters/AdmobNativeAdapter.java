/*
 * Loads one AdMob unified native ad and binds its assets into views the host layout supplies.
 * setup builds the AdLoader, and fetch reuses it, so setup must run first. fetch builds a request
 * through AdmobManager. The SDK then calls onUnifiedNativeAdLoaded, which stores the ad and
 * reports load success. showNativeAd fills the supplied views and attaches an ad view to the media
 * container. closeNativeAd destroys the stored ad.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.Map;

public class AdmobNativeAdapter extends NativeAdapter<AdmobNativeAdapter.GridParams>
        implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

    /**
     * Built once in setup and reused by every fetch.
     */
    private AdLoader adLoader;
    /**
     * Holds the most recently loaded ad, replaced on each load, and read by showNativeAd and
     * closeNativeAd.
     */
    private UnifiedNativeAd unifiedNativeAd;

    public AdmobNativeAdapter( Context context, String adId, O7AdType type ) {
        super(context, adId, type);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);

        // The ad unit comes from getPlacementId, so test mode loads the fixed test unit instead of
        // the configured placement.
        adLoader = new AdLoader.Builder(activity.getApplicationContext(), getPlacementId())
                .forUnifiedNativeAd(this)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Every error code is reported to the base adapter as OTHER.
                        AdmobNativeAdapter.super.onAdLoadFailed( O7LoadStatus.OTHER );
                    }

                    @Override
                    public void onAdClicked() {
                        // The first call is AdListener's own handler. The qualified call reports
                        // the click to the base adapter.
                        super.onAdClicked();
                        AdmobNativeAdapter.super.onAdClicked();
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();
    }

    @Override
    public boolean showNativeAd(Activity activity, Map<String, View> adViews) {

        if( unifiedNativeAd == null ) {
            super.onAdShowFail();
            return false;
        }

        // The map must hold views of these exact types under these keys. A missing key yields null
        // and fails when the view is used.
        ImageView iconView = ((ImageView) adViews.get("NativeAdsIconView"));
        LinearLayout mediaContainer = ((LinearLayout) adViews.get("NativeAdsMediaView"));
        TextView headline = ((TextView) adViews.get("NativeAdsTitleLabel"));
        Button button = ((Button) adViews.get("NativeAdsCtaButton"));
        TextView body = ((TextView) adViews.get("NativeAdsDescriptionLabel"));

        UnifiedNativeAdView unifiedNativeAdView = new UnifiedNativeAdView( activity.getApplicationContext() );

        // Icon, headline and call to action are required. If any is missing, onAdShowFail is
        // reported and the method returns before anything is added to the container.
        if ( unifiedNativeAd.getIcon() != null && unifiedNativeAd.getIcon().getDrawable() != null ) {
            iconView.setImageDrawable( unifiedNativeAd.getIcon().getDrawable() );
        } else {
            getLogger().debug( "unifiedNativeAd icon empty, returning false" );
            super.onAdShowFail();
            return false;
        }

        if ( null != unifiedNativeAd.getHeadline() && !TextUtils.isEmpty( unifiedNativeAd.getHeadline() ) ) {
            headline.setText( unifiedNativeAd.getHeadline() );
        } else {
            getLogger().debug( "unifiedNativeAd headline empty, returning false" );
            super.onAdShowFail();
            return false;
        }

        if ( null != unifiedNativeAd.getCallToAction() && !TextUtils.isEmpty( unifiedNativeAd.getCallToAction() ) ) {
            button.setText( unifiedNativeAd.getCallToAction() );
        } else {
            getLogger().debug( "unifiedNativeAd callToAction empty, returning false" );
            super.onAdShowFail();
            return false;
        }

        if ( null != unifiedNativeAd.getBody() && !TextUtils.isEmpty( unifiedNativeAd.getBody() ) ) {
            body.setText( unifiedNativeAd.getBody() );
        } else {
            // An empty body is optional: its view is hidden instead of failing the show.
            body.setVisibility( View.GONE );
            getLogger().debug( "unifiedNativeAd body empty" );
        }

        // A fresh MediaView is created for each show and registered as the ad view's media slot.
        MediaView mediaView = new MediaView( activity.getApplicationContext() );

        unifiedNativeAdView.setMediaView( mediaView );
        unifiedNativeAdView.addView( mediaView );

        // The asset views, then the ad, are registered with the ad view before it is added to the
        // container.
        unifiedNativeAdView.setHeadlineView(headline);
        unifiedNativeAdView.setIconView(iconView);
        unifiedNativeAdView.setCallToActionView(button);
        unifiedNativeAdView.setNativeAd(unifiedNativeAd);

        // Each successful call adds a new ad view to the caller's container.
        mediaContainer.addView( unifiedNativeAdView );
        super.onAdShowSuccess();
        return true;
    }

    @Override
    public void closeNativeAd() {
        if ( unifiedNativeAd != null ) {
            unifiedNativeAd.destroy();
        }
    }

    @Override
    public void fetch(Activity activity) {
        Bundle extras = new Bundle();
        AdRequest.Builder builder = new AdRequest.Builder();
        // setIBA must fill the extras before they are wrapped into AdMobExtras.
        AdmobManager.setIBA(this, builder, extras, getCoppaDynamic());
        builder.addNetworkExtras(new AdMobExtras(extras));
        AdRequest adRequest = builder.build();
        adLoader.loadAd(adRequest);
    }

    /**
     * Display for this format goes through showNativeAd.
     */
    @Override
    public void show(Activity activity) {

    }

    @Override
    public String getPlacementId() {
        // Test mode uses a fixed ad unit string instead of the grid placement.
        return isTestMode() ? "ca-app-pub-3940256099942544/2247696110" :  getGridParams().placement;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * True only when the COPPA string is "eval" or "none"; null gives false.
     */
    @Override
    public boolean isForceIBAFilters() {
        String coppa = getCoppaDynamic();
        return coppa != null && (coppa.equals("eval") || coppa.equals("none"));
    }

    /**
     * Configuration holding the ad unit placement. getParams renders it as "placement=<value>".
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        public GridParams() {
        }

        public GridParams(String placement ) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
        // The ad is stored before success is reported, so showNativeAd can use it as soon as the
        // base adapter reacts.
        this.unifiedNativeAd = unifiedNativeAd;
        super.onAdLoadSuccess();
    }
}
