/*
 * Shows a Mintegral banner through the ad framework's banner flow: setup initialises the shared
 * SDK via MobvistaManager with this adapter's app id and sign, fetch builds and loads a new
 * MTGBannerView for the unit id, and an inner listener turns SDK load results and clicks into the
 * base adapter's callbacks. Two view fields keep a replaced banner alive for one more fetch before
 * it is released. skipRequest refuses requests while the SDK's recorded IBA setting and this
 * adapter's mode disagree.
 */
package com.ixtenix.inventory.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.mintegral.msdk.out.BannerAdListener;
import com.mintegral.msdk.out.BannerSize;
import com.mintegral.msdk.out.MTGBannerView;
import com.ixtenix.ads.adapters.BannerAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;

public class MobvistaBannerAdapter extends BannerAdapter<MobvistaBannerAdapter.GridParams> {

    private static final String      TAG = Logger.createTag(MobvistaBannerAdapter.class);

    private MTGBannerView            mtgBannerView;
    /**
     * View replaced by the latest fetch. It is released only on the following fetch or in
     * onDestroy, so the banner getView returned before a refetch stays usable while the new one
     * loads.
     */
    private MTGBannerView            previousMtgBannerView;

    public MobvistaBannerAdapter(Context context, String partnerId, O7AdType adType) {
        super(context, partnerId, adType);
    }

    private void destroyPreviousBannerView() {
        if (previousMtgBannerView != null) {
            previousMtgBannerView.release();
            previousMtgBannerView = null;
        }
    }

    @Override
    public void fetch(Activity activity) {
        // Release the older held-over view before shifting the current one into its place;
        // swapping these two steps would release the view that getView was handing out until now.
        destroyPreviousBannerView();
        previousMtgBannerView = mtgBannerView;

        mtgBannerView = new MTGBannerView(activity);
        BannerSize size = new BannerSize(3, 0, 0);
        mtgBannerView.init(size, getPlacementId());
        mtgBannerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The listener is attached before load so that load results reach this adapter.
        mtgBannerView.setBannerAdListener(new MobvistaAdListener());
        mtgBannerView.load();
    }

    @Override
    public String getPlacementId() {
        return getGridParams().unitId;
    }

    @Override
    public View getView() {
        // Returns null before the first fetch; the base's show reports the banner shown.
        return mtgBannerView;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On destroy both views are released: the held-over one through the helper, the current
        // one directly.
        destroyPreviousBannerView();
        if (mtgBannerView != null){
            mtgBannerView.release();
        }
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);

        // The adapter itself is passed so the manager can read its IBA mode, age gate info and
        // network name; any adapter set up in IBA mode sets the shared flag to true.
        MobvistaManager.initMobvista(this, activity, getGridParams().appId, getGridParams().sign);
    }

    @Override
    public boolean skipRequest() {
        // Skip when the two modes differ. For example, the SDK flag is true and isIBAMode() is
        // false, so skip_iba is true and the method returns true; when both are true or both are
        // false, neither branch fires and it returns false.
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

    /**
     * Only click, load failure and load success reach the base adapter; the other SDK events are
     * just logged.
     */
    private class MobvistaAdListener implements BannerAdListener {

        @Override
        public void closeFullScreen() {
            Logger.debug(TAG, "closeFullScreen()");
        }

        @Override
        public void onClick() {
            Logger.debug(TAG, "onClick()");
            onAdClicked();
        }

        @Override
        public void onCloseBanner() {
            Logger.debug(TAG, "onCloseBanner()");
        }

        @Override
        public void onLeaveApp() {
            Logger.debug(TAG, "onLeaveApp()");
        }

        @Override
        public void onLoadFailed(String errorMessage) {
            Logger.debug(TAG, "onLoadFailed(%s)", errorMessage);
            // The SDK's error text is only logged; every failure is reported as
            // O7LoadStatus.OTHER.
            onAdLoadFailed(O7LoadStatus.OTHER);
        }

        @Override
        public void onLoadSuccessed() {
            Logger.debug(TAG, "onLoadSuccessed()");
            onAdLoadSuccess();
        }

        @Override
        public void onLogImpression() {
            Logger.debug(TAG, "onLogImpression()");
        }

        @Override
        public void showFullScreen() {
            Logger.debug(TAG, "showFullScreen()");
        }
    };

    /**
     * unitId is the placement id for each fetch, and appId and sign go to SDK setup; getParams
     * renders them as "unitId=…, appId=…, sign=…".
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        public String unitId;
        public String appId;
        public String sign;

        public GridParams() {
        }

        public GridParams(String unitId, String appId, String sign){
            this.unitId = unitId;
            this.appId = appId;
            this.sign = sign;
        }

        @Override
        protected String getParams() {
            return "unitId=" + unitId
                    + ", appId=" + appId
                    + ", sign=" + sign;
        }
    }
}
