/*
 * Adapts a Smaato interstitial to the FullpageAdapter load and show lifecycle. setup creates the
 * Interstitial that fetch and show both use, so setup must run first. fetch sets the listener and
 * the ad space and publisher ids, then starts an async load. The SDK answers through onReadyToShow
 * or onFailedToLoadAd, which become a load success or a no-fill failure. show reports success or
 * failure at once, depending on whether the interstitial is ready, and onWillClose reports an
 * unrewarded close.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

public class SmaatoNonRewardedAdapter extends FullpageAdapter<SmaatoNonRewardedAdapter.GridParams> implements InterstitialAdListener {
    private static final String TAG = SmaatoNonRewardedAdapter.class.getSimpleName();

    private Interstitial smaatoInterstitial;

    public SmaatoNonRewardedAdapter(Context context, String tag, O7AdType adType) {
        super(context, tag, adType);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        smaatoInterstitial = new Interstitial(activity);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        
        smaatoInterstitial.setInterstitialAdListener(this);
        smaatoInterstitial.getAdSettings().setAdspaceId(getAdspaceId(isTestMode()));
        smaatoInterstitial.getAdSettings().setPublisherId(getPublisherId(isTestMode()));

        // The interstitial's user settings go to SmaatoManager before the load starts, so whatever
        // it sets applies to this load.
        SmaatoManager.setIBA(this, smaatoInterstitial.getUserSettings());

        smaatoInterstitial.asyncLoadNewBanner();
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        // Readiness is checked at show time. When the interstitial is not ready, nothing is shown
        // and a show failure goes to the base class; onWillShow only logs.
        if(smaatoInterstitial.isInterstitialReady()) {
            smaatoInterstitial.show();
            super.onAdShowSuccess();
        } else {
            super.onAdShowFail();
        }

    }

    private Integer getPublisherId(boolean isTestMode) {

        // In test mode both ids are 0 whatever the grid holds. Otherwise the ternary unboxes the
        // grid's Integer, so a null publisherId throws NullPointerException.
        return isTestMode ? 0 : getGridParams().publisherId;
    }

    private Integer getAdspaceId(boolean isTestMode) {
        return isTestMode ? 0 : getGridParams().placement;
    }

    @Override
    public void onReadyToShow() {
        getLogger().debug("onReadyToShow()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onWillShow() {
        getLogger().debug( "onWillShow()");
    }

    @Override
    public void onWillOpenLandingPage() {
        getLogger().debug( "onWillOpenLandingPage()");
    }

    @Override
    public void onWillClose() {
        getLogger().debug( "onWillClose()");
        // Every close is reported with false; this adapter tracks no reward.
        super.onAdClosed(false);
    }

    @Override
    public void onFailedToLoadAd() {
        getLogger().debug("onFailedToLoadAd()");
        // Every load failure is mapped to NO_FILL, because the callback carries no reason that
        // could tell failures apart.
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    public String getPlacementId() {
        // This uses the grid placement even in test mode, so it can differ from the ad space id
        // sent in fetch; a null placement throws on unboxing.
        return Integer.toString(getGridParams().placement);
    }

    /**
     * The no-arg constructor and newGridParams let the base class create and fill an instance;
     * getParams formats both values into one string.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public Integer publisherId;
        public Integer placement;

        public GridParams() {
        }

        public GridParams(Integer publisherId, Integer placement) {
            this.publisherId = publisherId;
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement +", publisherId=" + publisherId;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
