/*
 * Shows Mintegral interstitial ads through MTGInterstitialHandler and forwards its callbacks to
 * the base adapter's load, show, close and click events. setup initializes the Mintegral SDK with
 * the app id and sign from the grid params. fetch then creates a fresh handler for the unit id,
 * attaches this adapter as its listener and preloads it, and show displays whatever that handler
 * holds. show relies on an earlier fetch, because the handler field is assigned only there.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.InterstitialListener;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGInterstitialHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.HashMap;
import java.util.Map;

public class MobvistaInterstitialAdapter extends FullpageAdapter<MobvistaInterstitialAdapter.GridParams> implements InterstitialListener {

    public MobvistaInterstitialAdapter(Context context, String placement, O7AdType adType) {
        super(context, placement, adType);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
        // The SDK builds the configuration map from appId and sign, and that map goes straight to
        // init.
        Map<String, String> map = sdk.getMTGConfigurationMap(getGridParams().appId,  getGridParams().sign);
        sdk.init(map, activity);
    }

    @Override
    public void fetch(Activity activity) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("unit_id", getGridParams().unitId);
        // Each fetch builds a new handler that replaces the previous one, so show always targets
        // the most recent fetch; it uses the application context, not the activity.
        mInterstitialHandler = new MTGInterstitialHandler(activity.getApplicationContext(), properties);
        mInterstitialHandler.setInterstitialListener(this);
        mInterstitialHandler.preload();
    }

    @Override
    public void show(Activity activity) {
        mInterstitialHandler.show();
    }

    /**
     * Null until the first fetch.
     */
    private MTGInterstitialHandler mInterstitialHandler;

    @Override
    public void onInterstitialLoadSuccess() {
        super.onAdLoadSuccess();
    }

    @Override
    public void onInterstitialLoadFail(String s) {
        // The failure message is ignored; every load failure is reported as OTHER, never as
        // NO_FILL.
        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    @Override
    public void onInterstitialShowSuccess() {
        super.onAdShowSuccess();
    }

    @Override
    public void onInterstitialShowFail(String s) {
        super.onAdShowFail();
    }

    @Override
    public void onInterstitialClosed() {
        // Interstitials grant no reward, so a close always reports false.
        super.onAdClosed(false);
    }

    @Override
    public void onInterstitialAdClick() {
        super.onAdClicked();
    }

    @Override
    public String getPlacementId() {
        return getGridParams().unitId;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * Holds the Mintegral unit id, which is used to load and as the placement id, plus appId and
     * sign, which only setup reads.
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
