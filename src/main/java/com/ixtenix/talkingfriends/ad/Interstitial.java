package com.ixtenix.talkingfriends.ad;

import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;

import java.util.ArrayList;
import java.util.List;

/**
 * The older full-page ad: the networks' ads in their order.
 */
public class Interstitial extends BaseInterstitial {

    protected final List<Ads> ads = new ArrayList<Ads>();

    public Interstitial(BaseAdManager.AdManagerCallback adManagerCallback) {
        super(adManagerCallback);
    }

    @Override
    public boolean haveAd() {
        for (Ads ad : ads) {
            if (ad.haveAd()) {
                return true;
            }
        }
        return false;
    }
}
