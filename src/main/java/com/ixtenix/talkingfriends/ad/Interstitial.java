/*
 * Keeps one static, insertion-ordered registry of the networks' full-page ads by name, shared by
 * every instance; an ad is available when any registered network has one loaded.
 */
package com.ixtenix.talkingfriends.ad;

import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The older full-page ad: the networks' ads in their order, by name.
 */
public class Interstitial extends BaseInterstitial {

    private static final Map<String, Ads> adProviderList = new LinkedHashMap<String, Ads>();

    public Interstitial(BaseAdManager.AdManagerCallback adManagerCallback) {
        super(adManagerCallback);
    }

    public static Map<String, Ads> getAdProviderList() {
        return adProviderList;
    }

    @Override
    public boolean haveAd() {
        // Stops at the first loaded ad in insertion order; an empty registry gives false.
        for (Ads ad : adProviderList.values()) {
            if (ad.haveAd()) {
                return true;
            }
        }
        return false;
    }
}
