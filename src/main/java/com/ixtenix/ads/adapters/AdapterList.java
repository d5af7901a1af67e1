package com.ixtenix.ads.adapters;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

/**
 * Creates the adapters that the grid names but that are not registered up front.
 */
public class AdapterList {

    /**
     * @return the S2S adapter for the template (provider "backendId<=>templateName"): a banner or a
     * full-page one, or null for a format without S2S ads
     */
    public static BaseAdapter createS2SAdapter(Context context, Handler uiHandler, BaseConfig config,
                                               DeviceSizeProvider deviceSizeProvider, String providerBackendId,
                                               String templateName, O7AdType adType) {
        // Example: backend id "42" and template "card" give the provider "42<=>card".
        String provider = providerBackendId + "<=>" + templateName;
        // Interstitial and rewarded share the full-page adapter; NATIVE_AD and any other type
        // yield null, which the caller must check.
        switch (adType) {
            case BANNER:
                return new S2SBannerAdapter(context, provider, adType, uiHandler, templateName, config, deviceSizeProvider);
            case INTERSTITIAL:
            case REWARDED:
                return new S2SFullpageAdapter(context, provider, adType, uiHandler, templateName, config, deviceSizeProvider);
            default:
                return null;
        }
    }
}
