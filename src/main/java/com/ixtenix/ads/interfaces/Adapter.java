package com.ixtenix.ads.interfaces;

import android.content.Context;

import com.ixtenix.ads.adapters.AdNetworkName;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.logging.O7AdsLogger;

/**
 * One ad network for one format, as the managers and network helpers see it.
 */
public interface Adapter<T> {

    String getName();

    String getAdProviderBEIdentifier();

    String getPlacementId();

    AdNetworkName getNetworkName();

    /**
     * An application context, which outlives any activity; use it where a call may run after the
     * screen closes.
     */
    Context getApplicationContext();

    O7AdsLogger getLogger();

    AgeGateInfo getAgeGateInfo();

    boolean isIBAMode();

    boolean isIBAFiltersPassed();

    boolean isForceIBAFilters();

    boolean isTestMode();

    boolean isDebugMode();
}
