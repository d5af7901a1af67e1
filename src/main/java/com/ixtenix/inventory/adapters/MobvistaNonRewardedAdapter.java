/*
 * Drives a Mintegral interstitial video through the full-page adapter flow: setup initialises the
 * shared SDK via MobvistaManager, fetch creates and loads an MTGInterstitialVideoHandler for the
 * unit id, and show plays it only if the handler reports ready. The class is its own
 * InterstitialVideoListener. Load success and failure, show, show failure, click and close go to
 * base callbacks, and the rest only log. skipRequest blocks requests while the SDK's IBA setting
 * and this adapter's mode differ.
 */
package com.ixtenix.inventory.adapters;

import android.app.Activity;
import android.content.Context;

import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.inventory.interfaces.O7AdType;
import com.ixtenix.inventory.interfaces.O7LoadStatus;

public class MobvistaNonRewardedAdapter extends FullpageAdapter<MobvistaNonRewardedAdapter.GridParams> implements InterstitialVideoListener {

    private static final String            TAG = Logger.createTag(MobvistaNonRewardedAdapter.class);

    private MTGInterstitialVideoHandler    mtgInterstitialVideoHandler;

    public MobvistaNonRewardedAdapter(Context context, String partnerId,
            O7AdType adType) {
        super(context, partnerId, adType);
    }

    @Override
    public void fetch(Activity activity) {

        // Each fetch builds a new handler for the unit id with the activity itself, replacing the
        // earlier one; the listener is attached before load.
        mtgInterstitialVideoHandler = new MTGInterstitialVideoHandler(activity, getGridParams().unitId);
        mtgInterstitialVideoHandler.setRewardVideoListener(this);
        mtgInterstitialVideoHandler.load();
    }

    @Override
    public String getPlacementId() {
        return getGridParams().unitId;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void onAdClose(boolean b) {
        Logger.debug(TAG, "onAdClose()");
        // The SDK's boolean is ignored; every close is reported with false.
        super.onAdClosed(false);
    }

    @Override
    public void onAdShow() {
        Logger.debug(TAG, "onAdShow()");
        super.onAdShowSuccess();
    }

    @Override
    public void onEndcardShow(String s) {
        Logger.debug(TAG, "onEndcardShow()");
    }

    @Override
    public void onLoadSuccess(String s) {
        // Only logs; load success reaches the base adapter through onVideoLoadSuccess.
        Logger.debug(TAG, "onLoadSuccess()");
    }

    @Override
    public void onShowFail(String s) {
        Logger.debug(TAG, "onShowFail()");
        super.onAdShowFail();
    }

    @Override
    public void onVideoAdClicked(String s) {
        Logger.debug(TAG, "onVideoAdClicked()");
        super.onAdClicked();
    }

    @Override
    public void onVideoComplete(String s) {
        Logger.debug(TAG, "onVideoComplete()");
    }

    @Override
    public void onVideoLoadFail(String s) {
        Logger.debug(TAG, "onVideoLoadFail()");
        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    @Override
    public void onVideoLoadSuccess(String s) {
        Logger.debug(TAG, "onVideoLoadSuccess()");
        super.onAdLoadSuccess();
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        MobvistaManager.initMobvista(this, activity, getGridParams().appId,
                getGridParams().sign);
    }

    @Override
    public void show(Activity activity) {
        // Plays only when the handler from the last fetch is ready; otherwise the show fails at
        // once. fetch must have run before show.
        if (mtgInterstitialVideoHandler.isReady()) {
            mtgInterstitialVideoHandler.show();
        } else {
            Logger.debug(TAG, "onAdShowFail()");
            super.onAdShowFail();
        }
    }

    @Override
    public boolean skipRequest() {
        // For example, an SDK flag of true with isIBAMode() false gives skip_iba true and returns
        // true; matching modes return false.
        boolean skip_iba = MobvistaManager.isMobvistaSetToIBA() && !isIBAMode();
        if (skip_iba) {
            Logger.error(TAG, "Mobvista non rewarded requests will be skipped until next session. SDK initialised with IBA while adapter is contextual.");
        }

        boolean skip_contextual = !MobvistaManager.isMobvistaSetToIBA() && isIBAMode();
        if (skip_contextual) {
            Logger.error(TAG, "Mobvista non rewarded requests will be skipped until next session. SDK initialised with contextual while adapter is IBA.");
        }

        skip_iba = skip_iba || skip_contextual;

        return skip_iba;
    }

    /**
     * unitId drives fetch and the placement id; appId and sign go to SDK setup.
     */
    public static class GridParams extends BaseAdapter.GridParams implements
            NonObfuscatable {

        public String unitId;
        public String appId;
        public String sign;

        public GridParams() {
        }

        public GridParams(String unitId, String appId, String sign) {
            this.unitId = unitId;
            this.appId = appId;
            this.sign = sign;
        }

        @Override
        protected String getParams() {
            return "unitId=" + unitId + ", appId=" + appId + ", sign=" + sign;
        }
    }
}
