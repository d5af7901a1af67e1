/*
 * Loads a myTarget banner view and hands it to the base banner adapter. Each fetch first pushes
 * the current consent and age restriction to myTarget through MytargetManager. It then creates a
 * new MyTargetView bound to the slot id, attaches the listener field and loads it, and getView
 * returns that view. The listener maps load, no-ad and click callbacks onto base adapter events.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.my.target.ads.MyTargetView;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * MytargetBannerAdapter is a banner adapter
 * using the myTarget SDK.
 */
public class MytargetBannerAdapter extends BannerAdapter<MytargetBannerAdapter.GridParams>  {

    /**
     * Replaced on every fetch and null until the first one, so getView returns null before any
     * fetch.
     */
    private MyTargetView adView;

    public MytargetBannerAdapter(Context context, String placement, O7AdType adType) {
        super(context, placement, adType);
    }

    private static final int TEST_PLACEMENT = 7250;

    @Override
    public void fetch(Activity activity) {
        // Privacy settings are applied before the view is created and loaded, so this request
        // already uses them.
        MytargetManager.updateGDPR(this);

        adView = new MyTargetView(activity);
        // Test mode uses the fixed TEST_PLACEMENT slot instead of the configured appid.
        adView.init(isTestMode() ? TEST_PLACEMENT : getGridParams().appid);
        adView.setListener(listener);
        adView.load();
    }

    @Override
    public View getView() {
        return adView;
    }

    private MyTargetView.MyTargetViewListener listener = new MyTargetView.MyTargetViewListener() {
        public void onLoad(MyTargetView banner) {
            getLogger().debug("onLoad");
            onAdLoadSuccess();
        }

        public void onNoAd(String reason, MyTargetView banner) {
            getLogger().debug("onNoAd");
            // The no-ad reason is not logged or passed on; every no-ad is reported as OTHER.
            onAdLoadFailed(O7LoadStatus.OTHER);
        }
        public void onClick(MyTargetView banner) {
            getLogger().debug("onClick");
            onAdClicked();
        }

    };

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        /**
         * Stays 0 unless configuration or the one-argument constructor sets it.
         */
        public int appid = 0;

        public GridParams() {
        }

        public GridParams(int appid) {
            this.appid = appid;
        }

        @Override
        protected String getParams() {
            return "appid=" + appid;
        }
    }

    @Override
    public String getPlacementId() {
        // The numeric slot is turned into a string, so 12345 becomes "12345".
        return ""+getGridParams().appid;
    }
}
