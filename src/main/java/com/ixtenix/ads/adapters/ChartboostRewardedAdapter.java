/*
 * Shows Chartboost rewarded videos at one ChartboostCall location and maps SDK events onto the
 * FullpageAdapter lifecycle. It is wired in the same way as the interstitial adapter: it registers
 * with the shared manager at construction, fetch starts the SDK and caches a video, and show
 * displays the video or fails at once. In addition, it keeps a flag that records whether the
 * current video was completed, and that flag decides the reward argument of onAdClosed.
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

public class ChartboostRewardedAdapter extends FullpageAdapter<ChartboostRewardedAdapter.GridParams> {

    private final String TAG = ChartboostRewardedAdapter.class.getSimpleName();

    private final ChartboostCall chartboostCall;
    private final ChartboostManager chartboostManager;

    /**
     * Reset when a display starts, set on completion, and read and cleared on dismiss. It
     * therefore describes only the video currently showing.
     */
    private boolean gotReward;

    private final ChartboostDelegate chartboostListener = new ChartboostDelegate() {

        @Override
        public boolean shouldDisplayRewardedVideo(final String location) {
            getLogger().debug("shouldDisplayRewardedVideo()");
            // Clearing the flag here stops a completion from an earlier video from rewarding this
            // one.
            gotReward = false;
            return true;
        }

        @Override
        public void didCacheRewardedVideo(final String location) {
            getLogger().debug("didCacheRewardedVideo()");
            onAdLoadSuccess();
        }

        @Override
        public void didFailToLoadRewardedVideo(final String location, CBError.CBImpressionError error) {
            getLogger().debug("didFailToLoadRewardedVideo()");
            // NO_AD_FOUND becomes NO_FILL; any other error becomes OTHER.
            O7LoadStatus status = error == CBError.CBImpressionError.NO_AD_FOUND ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER;
            onAdLoadFailed(status);
        }

        @Override
        public void didDismissRewardedVideo(final String location) {
            getLogger().debug("didDismissRewardedVideo()");
            // Example sequence: shouldDisplay sets the flag to false, didComplete sets it to true,
            // and didDismiss then calls onAdClosed(true) and clears the flag. If the video is
            // dismissed before completion, the result is onAdClosed(false).
            if (gotReward) {
                gotReward = false;
                onAdClosed(true);
            } else {
                onAdClosed(false);
            }
        }

        @Override
        public void didCloseRewardedVideo(final String location) {
            // Only the dismiss callback reports the close, so this one just logs.
            getLogger().debug("didCloseRewardedVideo()");
        }

        @Override
        public void didClickRewardedVideo(final String location) {
            getLogger().debug("didClickRewardedVideo()");
        }

        @Override
        public void didCompleteRewardedVideo(final String location, final int reward) {
            getLogger().debug("didCompleteRewardedVideo()");
            // The reward amount is ignored; only the fact that the video was completed counts.
            gotReward = true;
        }

        @Override
        public void didDisplayRewardedVideo(final String location) {
            getLogger().debug("didDisplayRewardedVideo()");
            onAdShowSuccess();
        }

        @Override
        public void willDisplayVideo(final String location) {
            getLogger().debug("willDisplayVideo()");
        }
    };

    public ChartboostRewardedAdapter(final Context context, final String networkName, final O7AdType adType, final ChartboostCall chartboostCall) {
        super(context, networkName, adType);
        this.chartboostCall = chartboostCall;
        chartboostManager = ChartboostManager.getInstance();
        // Registered in the rewarded map, so this adapter receives only rewarded-video callbacks
        // for its slot.
        chartboostManager.setRewardedListener(chartboostListener, this.chartboostCall);
    }

    @Override
    public void fetch(final Activity activity) {
        getLogger().debug("fetch()");
        // The first adapter to call init supplies the app id and signature for the SDK; later
        // values are ignored.
        chartboostManager.init(activity, isTestMode(), getGridParams().appId, getGridParams().appSignature);
        Chartboost.onStart(activity);
        // The outcome arrives later through didCacheRewardedVideo or didFailToLoadRewardedVideo.
        Chartboost.cacheRewardedVideo(chartboostCall.getCbLocation());
    }

    @Override
    public void show(final Activity activity) {
        getLogger().debug("show()");

        // If no video is cached, the show failure is reported immediately.
        if (Chartboost.hasRewardedVideo(chartboostCall.getCbLocation())) {
            Chartboost.showRewardedVideo(chartboostCall.getCbLocation());
        } else {
            super.onAdShowFail();
        }
    }

    @Override
    public String getPlacementId() {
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
            // Produces "appId=<id>,appSignature=<sig>", with no space after the comma.
            return "appId=" + appId + ",appSignature=" + appSignature;
        }
    }
}
