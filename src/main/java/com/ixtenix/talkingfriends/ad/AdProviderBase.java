package com.ixtenix.talkingfriends.ad;

import android.view.View;
import android.widget.RelativeLayout;

import com.ixtenix.ads.utils.CarrierUtil;

/**
 * The older banner providers' base: each requests its own ad for the ad manager, in the place it
 * has in the manager's list.
 */
public abstract class AdProviderBase<T extends BaseAdManager.GridParams> {

    protected final AdManager adManager;
    /**
     * The provider's place in the manager's list, also returned as its fingerprint.
     */
    protected final int index;
    protected String name;
    /** The over-13 variant, which needs the age gate passed. */
    protected boolean is13plus;
    /** Why the last request failed, as the events name it. */
    protected String failReason;

    private T gridParams;
    /**
     * 0 means never loaded, or reset since the last load.
     */
    private long lastLoadTime;

    public AdProviderBase(AdManager adManager, int index) {
        this.adManager = adManager;
        this.index = index;
    }

    /** The mobile carrier's name, as the ad events carry it. */
    public static String getCarrier() {
        // Needs AdManager's callback set first; with no callback this throws.
        return CarrierUtil.getCarrier(AdManager.getAdManagerCallback().getActivity());
    }

    public void setup() {
    }

    /** Requests an ad; true when one is ready to show. */
    public abstract boolean requestFreshAd();

    protected abstract View getAdView();

    protected RelativeLayout createTopLevel(View adView) {
        return new RelativeLayout(adView.getContext());
    }

    protected void setupLayout(RelativeLayout topLevel) {
    }

    protected void adClicked() {
    }

    public String getName() {
        return name;
    }

    public String getName(int index) {
        return getName();
    }

    public int getFingerPrint() {
        return index;
    }

    protected void setLastLoadTime() {
        // Wall-clock time, so moving the device clock shifts the stored value.
        lastLoadTime = System.currentTimeMillis();
    }

    protected void resetLastLoadTime() {
        lastLoadTime = 0;
    }

    public long getLastLoadTime() {
        return lastLoadTime;
    }

    protected abstract T newGridParams();

    public T getGridParams() {
        // Created on first use, once per provider. If newGridParams returns null, it is called
        // again on the next call.
        if (gridParams == null) {
            gridParams = newGridParams();
        }
        return gridParams;
    }
}
