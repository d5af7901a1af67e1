/*
 * Serves Mintegral rewarded videos and reports, when the ad closes, whether the viewer earned the
 * reward. setup initializes the SDK with appId and sign from the grid params. fetch creates a
 * handler for unitId with this adapter as its listener and starts a load. show plays the ad only
 * when the handler is ready and otherwise reports a show failure immediately. The other callbacks
 * map directly onto base adapter events, and load failures are always reported as OTHER.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.Map;

public class MobvistaRewardedAdapter extends FullpageAdapter<MobvistaRewardedAdapter.GridParams> implements RewardVideoListener {

    public MobvistaRewardedAdapter(Context context, String placement, O7AdType adType) {
        super(context, placement, adType);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
        Map<String, String> map = sdk.getMTGConfigurationMap(getGridParams().appId,  getGridParams().sign);
        sdk.init(map, activity);
    }

    @Override
    public void fetch(Activity activity) {
        // Each fetch replaces any earlier handler, so show acts on the most recent load.
        mMvRewardVideoHandler = new MTGRewardVideoHandler(activity, getGridParams().unitId);
        mMvRewardVideoHandler.setRewardVideoListener(this);
        mMvRewardVideoHandler.load();
    }

    @Override
    public void show(Activity activity) {
        // When no ad is ready, the failure is reported at once rather than waiting for the SDK's
        // onShowFail.
        if (mMvRewardVideoHandler.isReady()) {
            mMvRewardVideoHandler.show(getGridParams().unitId);
        } else {
            onAdShowFail();
        }
    }

    private MTGRewardVideoHandler mMvRewardVideoHandler;

    @Override
    public String getPlacementId() {
        // unitId serves as the placement id, and show passes it to the handler as well.
        return getGridParams().unitId;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void onVideoLoadSuccess(String s) {
        super.onAdLoadSuccess();
    }

    @Override
    public void onVideoLoadFail(String s) {
        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    @Override
    public void onAdShow() {
        super.onAdShowSuccess();
    }

    /**
     * A close reports a reward only when the SDK's completion flag is set.
     */
    @Override
    public void onAdClose(boolean b, String s, float v) {
        // The string and float arguments are not used; only the boolean reaches onAdClosed.
        super.onAdClosed(b);
    }

    @Override
    public void onShowFail(String s) {
        super.onAdShowFail();
    }

    @Override
    public void onVideoAdClicked(String s) {
        super.onAdClicked();
    }

    /**
     * Holds the unit id for loading and showing, plus appId and sign, which only setup passes to
     * the SDK.
     */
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
