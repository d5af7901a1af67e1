/*
 * Loads and shows an AdMob rewarded video through the SDK's rewarded-video instance, with the
 * adapter registered as its listener. fetch builds the request with the flags from AdmobManager
 * and loads it by placement. The listener callbacks report load results, start, click and close to
 * the base adapter. gotReward lets each show report one close: onRewarded reports close(true), and
 * the SDK's closed callback reports close(false) only when no reward arrived.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class AdmobRewardedAdapter extends FullpageAdapter<AdmobRewardedAdapter.GridParams> implements RewardedVideoAdListener {
    private static final String TAG = "AdmobRewardedAdapter";

    /**
     * Private and not set in this class, so test mode passes null and the hashed ANDROID_ID is
     * used.
     */
    private String mTestDeviceId = null;

    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Reset at each show. It is set by onRewarded and checked when the video closes.
     */
    private boolean gotReward;

    public AdmobRewardedAdapter(Context context, String adId, O7AdType type) {
        super(context, adId, type);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        // The listener is set again on every fetch, so this adapter receives the instance's
        // events.
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        Bundle extras = new Bundle();
        AdRequest.Builder builder = new AdRequest.Builder();
        AdmobManager.setIBA( this, builder, extras, getCoppaDynamic() );
        // Added to the same bundle that setIBA filled, before it is wrapped into the builder.
        extras.putBoolean( "_noRefresh", true );
        builder.addNetworkExtras(new AdMobExtras(extras));
        if ( true == isTestMode() ) {
            builder.addTestDevice( AdmobManager.getAndSetDeviceIdinMD5( getApplicationContext(), mTestDeviceId ) );
        }
        AdRequest adRequest = builder.build();

        String placement = getGridParams().placement;
        // The placement is passed as the ad unit at load time rather than stored on the instance.
        mRewardedVideoAd.loadAd(placement, adRequest);
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");

        // Cleared before showing, so a reward from an earlier show cannot suppress this close
        // report.
        gotReward = false;
        mRewardedVideoAd.show();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        getLogger().debug("onRewardedVideoAdLoaded()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onRewardedVideoAdOpened() {
        getLogger().debug("onRewardedVideoAdOpened()");
    }

    @Override
    public void onRewardedVideoStarted() {
        // Show success is reported when playback starts, not when the ad opens.
        super.onAdShowSuccess();
        getLogger().debug("onRewardedVideoStarted()");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        getLogger().debug("onRewardedVideoAdClosed()");

        // If a reward arrived, the close was already reported as rewarded. A rewarded show gives
        // one onAdClosed(true), and an unrewarded one gives one onAdClosed(false).
        if ( gotReward == false ) {
            super.onAdClosed(false);
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        getLogger().debug("onRewarded()");
        gotReward = true;
        // The reward is reported as a rewarded close immediately, before the SDK's closed
        // callback.
        super.onAdClosed(true);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        getLogger().debug("onRewardedVideoAdLeftApplication()");
        super.onAdClicked();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        getLogger().debug("onRewardedVideoAdFailedToLoad()");
        // The error code is ignored; every failure is reported as NO_FILL.
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    public void onRewardedVideoCompleted() {
        getLogger().debug("OnRewardedVideoCompleted()");
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }

    @Override
    public boolean isForceIBAFilters() {
        // True only when the COPPA string is "eval" or "none"; null gives false.
        String coppa = getCoppaDynamic();
        return coppa != null && (coppa.equals("eval") || coppa.equals("none"));
    }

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
    protected GridParams newGridParams() {
        return new GridParams();
    }

}
