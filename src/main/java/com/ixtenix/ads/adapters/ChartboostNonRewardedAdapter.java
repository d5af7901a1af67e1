/*
 * Shows Chartboost interstitials at one location, chosen by its ChartboostCall slot, and turns SDK
 * events into the FullpageAdapter lifecycle. The constructor registers this adapter's delegate
 * with the shared manager. fetch then makes sure the SDK is started and asks it to cache an ad,
 * and the load result arrives later through the manager's routing as onAdLoadSuccess or
 * onAdLoadFailed. show presents the cached ad, or reports a show failure at once if none is ready.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class ChartboostNonRewardedAdapter extends FullpageAdapter<ChartboostNonRewardedAdapter.GridParams> {

    private final String TAG = ChartboostNonRewardedAdapter.class.getSimpleName();

    /**
     * Selects both the SDK location this adapter caches and shows, and the manager slot whose
     * callbacks it receives.
     */
    private final ChartboostCall chartboostCall;
    private final ChartboostManager chartboostManager;

    /**
     * Receives only callbacks that the manager routes to this adapter's slot, and maps each one to
     * a base-class event.
     */
    private final ChartboostDelegate chartboostListener = new ChartboostDelegate() {
        @Override
        public void didClickInterstitial(final String location) {
            getLogger().debug("didClickInterstitial()");
            onAdClicked();
        }

        // Always allowing requests and display means loading is driven only by fetch and showing
        // only by show.
        @Override
        public boolean shouldRequestInterstitial(final String location) {
            getLogger().debug("shouldRequestInterstitial()");
            return true;
        }

        @Override
        public boolean shouldDisplayInterstitial(final String location) {
            getLogger().debug("shouldDisplayInterstitial()");
            return true;
        }

        @Override
        public void didDisplayInterstitial(final String location) {
            getLogger().debug("didDisplayInterstitial()");
            onAdShowSuccess();
        }

        // The close is reported here with false, because interstitials carry no reward.
        @Override
        public void didDismissInterstitial(final String location) {
            getLogger().debug("didDismissInterstitial()");
            onAdClosed(false);
        }

        // Only the dismiss callback reports the close, so this one just logs.
        @Override
        public void didCloseInterstitial(final String location) {
            getLogger().debug("didCloseInterstitial()");
        }

        @Override
        public void didFailToLoadInterstitial(final String location, CBError.CBImpressionError error) {
            getLogger().debug("didFailToLoadInterstitial()");
            // NO_AD_FOUND becomes NO_FILL, and every other SDK error becomes OTHER.
            O7LoadStatus status = error == CBError.CBImpressionError.NO_AD_FOUND ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER;
            onAdLoadFailed(status);
        }

        @Override
        public void didCacheInterstitial(final String location) {
            getLogger().debug("didCacheInterstitial()");
            onAdLoadSuccess();
        }

        @Override
        public void didFailToRecordClick(final String location, CBError.CBClickError error) {
            getLogger().debug("didFailToRecordClick()");
        }

        // More-apps requests and displays are always refused.
        @Override
        public boolean shouldRequestMoreApps(final String location) {
            getLogger().debug("shouldRequestMoreApps()");
            return false;
        }

        @Override
        public boolean shouldDisplayMoreApps(final String location) {
            getLogger().debug("shouldDisplayMoreApps()");
            return false;
        }
    };

    public ChartboostNonRewardedAdapter(final Context context, final String networkName, final O7AdType adType, final ChartboostCall chartboostCall) {
        super(context, networkName, adType);
        this.chartboostCall = chartboostCall;
        chartboostManager = ChartboostManager.getInstance();
        // Registering at construction puts the delegate in place before fetch can trigger any SDK
        // callback.
        chartboostManager.setNonRewardedListener(chartboostListener, this.chartboostCall);
    }

    @Override
    public void fetch(final Activity activity) {
        getLogger().debug("fetch()");
        // On later fetches init returns early, so this adapter's grid params take effect only if
        // it is the first to start the SDK.
        chartboostManager.init(activity, isTestMode(), getGridParams().appId, getGridParams().appSignature);
        Chartboost.onStart(activity);
        // The result arrives asynchronously through didCacheInterstitial or
        // didFailToLoadInterstitial.
        Chartboost.cacheInterstitial(chartboostCall.getCbLocation());
    }

    @Override
    public void show(final Activity activity) {
        getLogger().debug("show()");

        // Without a cached ad, the show failure is reported synchronously and no SDK display
        // callbacks follow.
        if (Chartboost.hasInterstitial(chartboostCall.getCbLocation())) {
            Chartboost.showInterstitial(chartboostCall.getCbLocation());
        } else {
            super.onAdShowFail();
        }
    }

    @Override
    public String getPlacementId() {
        // The app signature is reported as the placement id.
        return getGridParams().appSignature;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        public String appId;
        public String appSignature;

        public GridParams() {
        }

        public GridParams(final String appId, final String appSignature) {
            this.appId = appId;
            this.appSignature = appSignature;
        }

        @Override
        protected String getParams() {
            // Produces "appId=<id>, appSignature=<sig>", with a space after the comma.
            return "appId=" + appId + ", appSignature=" + appSignature;
        }
    }
}
