/*
 * Loads and shows a rewarded full-page ad through the SDK's InterstitialAd. fetch creates a new
 * InterstitialAd with the shared listener and starts loading, and show displays it if a fetch has
 * happened. The listener turns SDK callbacks into base lifecycle events and uses closedWithReward
 * to record that video completion has already reported a rewarded close, so a later dismiss does
 * not report a second one. Test mode swaps the configured appid for a fixed video test placement.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.my.target.ads.InterstitialAd;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class MytargetRewardedAdapter extends FullpageAdapter<MytargetRewardedAdapter.GridParams> {

    /**
     * Null until the first fetch; show does nothing while it is null, and reports no show failure
     * either.
     */
    private InterstitialAd rewardedAd;

    private static final int TEST_PLACEMENT_STATIC = 6896;
    private static final int TEST_PLACEMENT_VIDEO = 10138;

    /**
     * A single listener is shared by every ad this adapter loads, so closedWithReward carries over
     * between ads until onDisplay resets it.
     */
    private InterstitialAd.InterstitialAdListener listener = new InterstitialAd.InterstitialAdListener() {

        private boolean closedWithReward;

        @Override
        public void onLoad(@NonNull InterstitialAd interstitialAd) {
            getLogger().debug("onLoad");
            onAdLoadSuccess();
        }

        @Override
        public void onNoAd(@NonNull String reason, @NonNull InterstitialAd interstitialAd) {
            // Every no-ad reason is reduced to O7LoadStatus.OTHER.
            getLogger().debug("onNoAd");
            onAdLoadFailed(O7LoadStatus.OTHER);
        }

        @Override
        public void onClick(@NonNull InterstitialAd interstitialAd) {
            getLogger().debug("onClick");
            onAdClicked();
        }

        @Override
        public void onDismiss(@NonNull InterstitialAd interstitialAd) {
            getLogger().debug("onDismiss");
            if (closedWithReward) {
                return;
            }
            onAdClosed(false);
        }

        // Video completion closes with a reward. If dismiss also fires afterwards, it reports no
        // second close.
        @Override
        public void onVideoCompleted(@NonNull InterstitialAd interstitialAd) {
            getLogger().debug("onVideoCompleted");
            closedWithReward = true;
            onAdClosed(true);
        }

        @Override
        public void onDisplay(@NonNull InterstitialAd interstitialAd) {
            getLogger().debug("onDisplay");
            // Resetting on each display makes every showing start as unrewarded, so a dismiss with
            // no prior video completion reports onAdClosed(false).
            closedWithReward = false;
            onAdShowSuccess();
        }
    };

    public MytargetRewardedAdapter(Context context, String key, O7AdType type) {
        super(context, key, type);
    }

    @Override
    public void fetch(Activity activity) {

        MytargetManager.updateGDPR(this);

        // In test mode the video test placement is used; the configured appid is ignored for
        // loading but still returned by getPlacementId.
        int appid = isTestMode() ? TEST_PLACEMENT_VIDEO : getGridParams().appid;

        rewardedAd = new InterstitialAd(appid, activity);
        rewardedAd.setListener(listener);
        rewardedAd.load();
    }

    @Override
    public void show(Activity activity) {
        if(rewardedAd != null){
            rewardedAd.show();
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * Same layout as the native adapter's params: appid defaults to 0 and is rendered as "appid="
     * followed by the number.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {


        public GridParams() {
        }

        public GridParams(int appid) {
            this.appid = appid;
        }

        public int appid = 0;

        @Override
        protected String getParams() {

            return "appid=" + this.appid;
        }

    }

    @Override
    public String getPlacementId() {
        return "" + getGridParams().appid;
    }
}
