/*
 * Adapts a Mintegral interstitial to the full-page adapter flow: setup initialises the shared SDK
 * through MobvistaManager, fetch creates a fresh MTGInterstitialHandler for the unit id and
 * preloads it, and show asks that handler to display. The class is its own InterstitialListener,
 * so each SDK callback is forwarded straight to the matching base callback. skipRequest blocks
 * requests while the SDK's IBA setting differs from this adapter's mode.
 */
package com.ixtenix.inventory.adapters;

import android.app.Activity;
import android.content.Context;

import com.mintegral.msdk.out.InterstitialListener;
import com.mintegral.msdk.out.MTGInterstitialHandler;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.inventory.interfaces.O7AdType;
import com.ixtenix.inventory.interfaces.O7LoadStatus;

import java.util.HashMap;
import java.util.Map;

public class MobvistaInterstitialAdapter extends FullpageAdapter<MobvistaInterstitialAdapter.GridParams> implements InterstitialListener {

    private static final String      TAG = Logger.createTag(MobvistaInterstitialAdapter.class);

    private MTGInterstitialHandler   mInterstitialHandler;

    public MobvistaInterstitialAdapter(Context context, String partnerId,
            O7AdType adType) {
        super(context, partnerId, adType);
    }

    @Override
    public void fetch(Activity activity) {
        Map<String, Object> feedOptions = new HashMap<String, Object>();
        // Only the unit id is passed to the handler, under the "unit_id" key.
        feedOptions.put("unit_id", getGridParams().unitId);

        // A new handler is built on every fetch from the application context, replacing the
        // earlier reference; the listener is set before preload so load results come back here.
        mInterstitialHandler = new MTGInterstitialHandler(activity.getApplicationContext(), feedOptions);
        mInterstitialHandler.setInterstitialListener(this);
        mInterstitialHandler.preload();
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
    public void onInterstitialAdClick() {
        super.onAdClicked();
    }

    @Override
    public void onInterstitialClosed() {
        // Every close is reported with false.
        super.onAdClosed(false);
    }

    @Override
    public void onInterstitialLoadFail(String errorMessage) {
        // The error message is dropped; each load failure maps to O7LoadStatus.OTHER.
        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    @Override
    public void onInterstitialLoadSuccess() {
        super.onAdLoadSuccess();
    }

    @Override
    public void onInterstitialShowFail(String errorMessage) {
        super.onAdShowFail();
    }

    @Override
    public void onInterstitialShowSuccess() {
        super.onAdShowSuccess();
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);

        MobvistaManager.initMobvista(this, activity, getGridParams().appId, getGridParams().sign);
    }

    @Override
    public void show(final Activity activity) {
        // Uses the handler from the most recent fetch, so fetch must have run first.
        mInterstitialHandler.show();
    }

    @Override
    public boolean skipRequest() {
        // Returns true when the SDK's IBA flag and isIBAMode() differ. For example, a false flag
        // with the adapter in IBA mode gives skip_contextual true; matching modes return false.
        boolean skip_iba = MobvistaManager.isMobvistaSetToIBA() && !isIBAMode();
        if (skip_iba) {
            Logger.error(TAG, "Mobvista interstitial requests will be skipped until next session. SDK initialised with IBA while adapter is contextual.");
        }

        boolean skip_contextual = !MobvistaManager.isMobvistaSetToIBA() && isIBAMode();
        if (skip_contextual) {
            Logger.error(TAG, "Mobvista interstitial requests will be skipped until next session. SDK initialised with contextual while adapter is IBA.");
        }

        skip_iba = skip_iba || skip_contextual;
        
        return skip_iba;
    }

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
