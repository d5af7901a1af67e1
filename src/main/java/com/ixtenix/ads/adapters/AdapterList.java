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
     * @return the S2S adapter for the template, or null where this build has no S2S ads
     */
    public static BaseAdapter createS2SAdapter(Context context, Handler uiHandler, BaseConfig config,
                                               DeviceSizeProvider deviceSizeProvider, String providerBackendId,
                                               String templateName, O7AdType adType) {
        return null;
    }
}
