/*
 * Adapts an IronSource demand-only rewarded video instance to the FullpageAdapter lifecycle. setup
 * initialises the SDK once per process through SupersonicManager for the rewarded-video unit and
 * registers this object as the rewarded listener. fetch never requests a load: it only checks
 * whether the SDK already has a video available and reports success or NO_FILL at once. show
 * reports success as soon as it asks the SDK to play. The gotReward flag is set by the reward
 * callback and read by the close callback, and it decides whether the close counts as rewarded.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class SupersonicRewardedAdapter extends FullpageAdapter<SupersonicRewardedAdapter.GridParams> implements ISDemandOnlyRewardedVideoListener, LogListener {

    /**
     * Static and shared by all instances, so only the first setup in the process initialises the
     * SDK; every setup still registers its own listener.
     */
    private static boolean mIsInitialised = false;
    /**
     * Cleared at the start of each show, set by onRewardedVideoAdRewarded, and consumed by
     * onRewardedVideoAdClosed.
     */
    private boolean gotReward;

    public SupersonicRewardedAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        getLogger().debug("setup()");
        if (!mIsInitialised) {
            SupersonicManager.init(this, activity, getAppId(), IronSource.AD_UNIT.REWARDED_VIDEO);
            mIsInitialised = true;
        }
        IronSource.setISDemandOnlyRewardedVideoListener(this);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        // The check is synchronous: an unavailable video is reported as NO_FILL immediately, with
        // no load request made.
        if (IronSource.isISDemandOnlyRewardedVideoAvailable(getInstanceId())) {
            super.onAdLoadSuccess();
        } else {
            super.onAdLoadFailed(O7LoadStatus.NO_FILL);
        }
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        // Resetting here means a reward from an earlier show cannot mark this show as rewarded.
        gotReward = false;
        if (IronSource.isISDemandOnlyRewardedVideoAvailable(getInstanceId())) {
            IronSource.showISDemandOnlyRewardedVideo(getInstanceId(), getPlacement());
            // Success is reported right after the play request, without waiting for an SDK
            // callback, so onRewardedVideoAdShowFailed may still report a failure afterwards.
            super.onAdShowSuccess();
        } else {
            // fail
            super.onAdShowFail();
        }
    }

    @Override
    public void onRewardedVideoAdOpened(String s) {
        getLogger().debug("onRewardedVideoAdOpened()");
    }

    @Override
    public void onRewardedVideoAdClosed(String s) {
        getLogger().debug("onRewardedVideoAdClosed()");
        // For example, rewarded then closed gives onAdClosed(true) and clears the flag, while
        // closed with no reward callback gives onAdClosed(false).
        if (gotReward) {
            gotReward = false;
            super.onAdClosed(true);
        } else {
            super.onAdClosed(false);
        }
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(String s, boolean b) {
        getLogger().debug("onRewardedVideoAvailabilityChanged()");
    }

    @Override
    public void onRewardedVideoAdRewarded(String s, Placement placement) {
        getLogger().debug("onRewardedVideoAdRewarded()");
        gotReward = true;
    }

    @Override
    public void onRewardedVideoAdShowFailed(String s, IronSourceError ironSourceError) {
        getLogger().debug("onRewardedVideoAdShowFailed()");
        super.onAdShowFail();
    }

    @Override
    public void onRewardedVideoAdClicked(String s, Placement placement) {
        getLogger().debug("onRewardedVideoAdClicked()");
    }

    @Override
    public void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel) {
        getLogger().debug("supersonic tag: " + tag + " message: " + message + " logLevel: " + logLevel);
    }

    @Override
    public String getPlacementId() {
        return getGridParams().appId;
    }

    private String getAppId() {
        return getGridParams().appId;
    }

    private String getInstanceId() {
        // Converts the int instance number to the string ID the SDK uses, for example 0 becomes
        // "0".
        return "" + getGridParams().instanceId;
    }

    private String getPlacement() {
        return getGridParams().placement;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * Network configuration held in public fields; the placement defaults to
     * "DefaultRewardedVideo".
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
