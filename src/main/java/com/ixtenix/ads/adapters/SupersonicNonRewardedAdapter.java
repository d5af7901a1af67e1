/*
 * Adapts an IronSource demand-only interstitial instance to the FullpageAdapter lifecycle. setup
 * initialises the SDK once per process through SupersonicManager and registers this object as the
 * interstitial listener. fetch either reports an ad that is already ready or asks the SDK to load
 * one, and show plays the ad only when it is ready. After that, SDK callbacks drive the base
 * class's load, show, click and close notifications, so most results arrive asynchronously. All
 * IDs come from GridParams, and the integer instance number is passed to the SDK as a string.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class SupersonicNonRewardedAdapter extends FullpageAdapter<SupersonicNonRewardedAdapter.GridParams> implements ISDemandOnlyInterstitialListener {

    private static final String TAG = "SupersonicNonRewardedAdapter";
    /**
     * Static, so it is shared by every instance of this class: only the first setup in the process
     * calls SupersonicManager.init, and later instances skip straight to registering their
     * listener.
     */
    private static boolean mIsInitialised = false;

    public SupersonicNonRewardedAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        getLogger().debug("setup()");
        if (!mIsInitialised) {
            SupersonicManager.init(this, activity, getAppId(), IronSource.AD_UNIT.INTERSTITIAL);
            mIsInitialised = true;
        }
        // Done on every setup, not only the first, so each instance registers itself even when the
        // SDK was initialised by another instance.
        IronSource.setISDemandOnlyInterstitialListener(this);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        // If the SDK already holds a ready ad for this instance, success is reported at once;
        // otherwise the result comes later through onInterstitialAdReady or
        // onInterstitialAdLoadFailed.
        if (IronSource.isISDemandOnlyInterstitialReady(getInstanceId())) {
            super.onAdLoadSuccess();
        } else {
            IronSource.loadISDemandOnlyInterstitial(getInstanceId());
        }
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        // When no ad is ready, the failure is reported synchronously and the SDK is never asked to
        // show.
        if (IronSource.isISDemandOnlyInterstitialReady(getInstanceId())) {
            // Show success is reported once, when the SDK confirms it in
            // onInterstitialAdShowSucceeded.
            IronSource.showISDemandOnlyInterstitial(getInstanceId(), getPlacement());
        } else {
            // fail
            super.onAdShowFail();
        }
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        getLogger().debug("onResume()");
        // The SDK is told about resume after the base class has handled it; onPause follows the
        // same order.
        IronSource.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        getLogger().debug("onPause()");
        IronSource.onPause(activity);
    }

    @Override
    public void onInterstitialAdReady(String instanceId) {
        getLogger().debug("onInterstitialAdReady()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        // Error code 509 maps to NO_FILL, and any other code maps to OTHER.
        getLogger().debug("onInterstitialAdLoadFailed()");
        // 509: no ads to show
        super.onAdLoadFailed((ironSourceError.getErrorCode() == 509) ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void onInterstitialAdOpened(String instanceId) {
        // ignore
        getLogger().debug("onInterstitialAdOpened()");
    }

    @Override
    public void onInterstitialAdClosed(String instanceId) {
        getLogger().debug("onInterstitialAdClosed()");
        // Interstitials carry no reward, so the close is always reported as not rewarded.
        super.onAdClosed(false);
    }

    @Override
    public void onInterstitialAdShowSucceeded(String instanceId) {
        getLogger().debug("onInterstitialAdShowSucceeded()");
        super.onAdShowSuccess();
    }

    @Override
    public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        getLogger().debug("onInterstitialAdShowFailed()");
        super.onAdShowFail();
    }

    @Override
    public void onInterstitialAdClicked(String instanceId) {
        getLogger().debug("onInterstitialAdClicked()");
        super.onAdClicked();
    }

    private String getAppId() {
        return getGridParams().appId;
    }

    private String getInstanceId() {
        // Concatenation with an empty string turns the int into the string ID the SDK expects, for
        // example 3 becomes "3", and the default 0 becomes "0".
        return "" + getGridParams().instanceId;
    }

    private String getPlacement() {
        return getGridParams().placement;
    }

    @Override
    public String getPlacementId() {
        return getGridParams().appId;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * Network configuration for this adapter, kept in public fields. placement falls back to
     * "DefaultRewardedVideo" when no value is supplied.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable
    {
        public String appId;
        public int instanceId = 0;
        public String placement = "DefaultRewardedVideo";

        public GridParams () {}

        public GridParams(String appId, int instanceId, String placement) {
            this.appId = appId;
            this.instanceId = instanceId;
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "appId=" + appId
                    + ", instanceId=" + instanceId
                    + ", placement=" + placement;
        }
    }
}
