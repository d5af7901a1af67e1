/*
 * Adapts the imported reward-video handler to the full-page rewarded ad flow. setup initialises
 * the shared SDK with appId and sign from the grid params. fetch builds a handler for unitId,
 * registers this adapter as its listener and starts a load. show plays the ad only when that
 * handler is ready. SDK callbacks are forwarded to the base-class load, show, click and close
 * notifications, and skipRequest blocks requests when the SDK's IBA setting and this adapter's
 * mode disagree.
 */
package com.ixtenix.inventory.adapters;

import android.app.Activity;
import android.content.Context;

import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.inventory.interfaces.O7AdType;
import com.ixtenix.inventory.interfaces.O7LoadStatus;

public class MobvistaRewardedAdapter extends FullpageAdapter<MobvistaRewardedAdapter.GridParams> implements
        RewardVideoListener {

    private static final String TAG = Logger.createTag(MobvistaRewardedAdapter.class);

    /**
     * Created anew in each fetch, so show depends on fetch having run first.
     */
    private MTGRewardVideoHandler mMvRewardVideoHandler;

    public MobvistaRewardedAdapter(Context context, String placementName, O7AdType adType) {
        super(context, placementName, adType);
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public String getPlacementId() {
        return getGridParams().unitId;
    }

    public void setup(Activity activity) {
        super.setup(activity);
        MobvistaManager.initMobvista(this, activity, getGridParams().appId, getGridParams().sign);
    }

    /**
     * Returns true exactly when the SDK's IBA flag and isIBAMode() differ, since the two checks
     * are mutually exclusive. For example, SDK set to IBA with a contextual adapter gives true,
     * and both IBA gives false.
     */
    @Override
    public boolean skipRequest() {
        boolean skipRequest = false;

        if (MobvistaManager.isMobvistaSetToIBA() && !isIBAMode()) {
            Logger.error(TAG, "Mobvista rewarded requests will be skipped until next session. SDK initialised with IBA while adapter is contextual.");
            skipRequest = true;
        }

        if (!MobvistaManager.isMobvistaSetToIBA() && isIBAMode()) {
            Logger.error(TAG, "Mobvista rewarded requests will be skipped until next session. SDK initialised with contextual while adapter is IBA.");
            skipRequest = true;
        }

        return skipRequest;
    }

    @Override
    public void onAdShow() {
        Logger.debug(TAG, "onAdShow()");
        super.onAdShowSuccess();
    }

    @Override
    public void onAdClose(boolean b, String s, float v) {
        Logger.debug(TAG, "onAdClose() isCompleteView = " + b);
        super.onAdClosed(b);
    }

    @Override
    public void onVideoLoadSuccess(String s) {
        Logger.debug(TAG, "onVideoLoadSuccess()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onVideoLoadFail(String s) {
        Logger.debug(TAG, "onVideoLoadFail()");
        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    @Override
    public void onVideoAdClicked(String s) {
        Logger.debug(TAG, "onVideoAdClicked()");
        super.onAdClicked();
    }

    /**
     * Only logged, with no base-class notification.
     */
    @Override
    public void onVideoComplete(String s) {
        Logger.debug(TAG, "onVideoComplete()");
    }

    @Override
    public void onEndcardShow(String s) {
        Logger.debug(TAG, "onEndcardShow()");
    }

    @Override
    public void onShowFail(String s) {
        Logger.debug(TAG, "onShowFail()");
        super.onAdShowFail();
    }

    /**
     * Only logged, because load success reaches the base class through onVideoLoadSuccess.
     */
    @Override
    public void onLoadSuccess(String s) {
        Logger.debug(TAG, "onLoadSuccess()");
    }

    @Override
    public void fetch(Activity activity) {
        Logger.debug(TAG, "fetch()");
        // Any earlier handler is replaced, so callbacks are registered only on the newest one.
        mMvRewardVideoHandler = new MTGRewardVideoHandler(activity, getGridParams().unitId);
        mMvRewardVideoHandler.setRewardVideoListener(this);
        mMvRewardVideoHandler.load();
    }

    @Override
    public void show(Activity activity) {
        Logger.debug(TAG, "show()");
        // A handler that is not ready is reported as a show failure instead of a show attempt.
        if (mMvRewardVideoHandler.isReady()) {
            mMvRewardVideoHandler.show(getGridParams().unitId);
        } else {
            Logger.debug(TAG, "onAdShowFail()");
            super.onAdShowFail();
        }
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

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
