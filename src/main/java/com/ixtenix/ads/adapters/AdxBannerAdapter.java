/*
 * Loads a single banner through the Google ad manager view and reports the outcome to the base
 * banner adapter. fetch builds a new view on each call and wires SDK callbacks to the base class's
 * load, fail and click hooks. It then lets AdxManager fill the targeting and child-directed
 * settings and starts the load. getView hands out whichever view the last fetch created, and
 * isForceIBAFilters reads the same dynamic COPPA value that fetch passes to AdxManager.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class AdxBannerAdapter extends BannerAdapter<AdxBannerAdapter.GridParams> {

    private static final String TAG = "AdxBannerAdapter";
    private PublisherAdView mPublisherAdview;
    /**
     * Passed as the known test device id; while it is null, AdxManager hashes the device's Android
     * ID again on each test-mode fetch.
     */
    private static volatile String DEVICE_ID;

    public AdxBannerAdapter(android.content.Context applicationContext, String adapterName, O7AdType logicalGroup) {
        super(applicationContext, adapterName, logicalGroup);
    }

    @Override
    protected AdxBannerAdapter.GridParams newGridParams() {
        return new AdxBannerAdapter.GridParams();
    }
    
    @Override
    public String getPlacementId() {
        // In test mode this returns an empty id; fetch reads the grid placement directly, so this
        // value is not the one given to the view.
        if (isTestMode()) {
            return "";
        } else {
            return getGridParams().placement;
        }
    }

    @Override
    public void fetch(Activity activity) {

        // A new view replaces the previous one on every fetch, so getView returns null until the
        // first fetch has run.
        mPublisherAdview = new PublisherAdView(activity);
        mPublisherAdview.setAdUnitId(getGridParams().placement); //banner ad unit id

        // Tablets get the leaderboard size and every other device the standard banner size; only
        // one size is offered per request.
        mPublisherAdview.setAdSizes(isTablet() ? AdSize.LEADERBOARD : AdSize.BANNER);

        mPublisherAdview.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                getLogger().debug("onAdClosed()");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                getLogger().debug("errorCode: " + errorCode);
                AdxBannerAdapter.super.onAdLoadFailed(O7LoadStatus.NO_FILL);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                getLogger().debug("onAdLeftApplication()");
                AdxBannerAdapter.super.onAdClicked();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                getLogger().debug("onAdOpened()");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                getLogger().debug("onAdLoaded()");
                AdxBannerAdapter.super.onAdLoadSuccess();
            }
        });

        //Targeting and child-directed settings for the request
        Bundle bundle = new Bundle();
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        // setIBA must fill the bundle before it is wrapped as network extras below; for GDPR
        // countries it may put the under-age tag there, otherwise it may tag the builder.
        AdxManager.setIBA(this, builder, bundle, getCoppaDynamic());
        AdMobExtras extras = new AdMobExtras(bundle); // child directed
        builder.addNetworkExtras(extras);
        if (super.isTestMode()) {
            builder.addTestDevice(AdxManager.getAndSetDeviceIdinMD5(getApplicationContext(), DEVICE_ID));
        }
        PublisherAdRequest adRequest = builder.build();

        mPublisherAdview.loadAd(adRequest);
    }

    @Override
    public View getView() {
        return mPublisherAdview;
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        public GridParams() {
        }

        public GridParams(String placement) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    @Override
    public boolean isForceIBAFilters() {
        // True only for the values "eval" and "none"; null or any other value gives false.
        boolean result = false; 
        String x = getCoppaDynamic();
        if (x !=null) {
            result = x.equals("eval") || x.equals("none");
        }
        return result;
    }
}
