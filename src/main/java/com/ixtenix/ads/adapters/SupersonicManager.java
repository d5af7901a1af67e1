package com.ixtenix.ads.adapters;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ixtenix.ads.interfaces.Adapter;

/**
 * Starts the ironSource SDK for one ad unit on behalf of a Supersonic adapter, with that
 * adapter's consent and, where it listens, its log listener.
 */
public class SupersonicManager {

    public static void init(Adapter adapter, Activity activity, String appId, IronSource.AD_UNIT adUnit) {
        // Consent is true only in IBA mode, in a GDPR country, with consent for this network's
        // name; in every other case it is set to false.
        IronSource.setConsent(adapter.isIBAMode() && adapter.getAgeGateInfo().isGdprCountry()
                && adapter.getAgeGateInfo().haveConsentForProvider(adapter.getNetworkName().toString()));
        // The listener is set only for adapters that implement LogListener, and always before the
        // SDK starts.
        if (adapter instanceof LogListener) {
            IronSource.setLogListener((LogListener) adapter);
        }
        IronSource.initISDemandOnly(activity, appId, adUnit);
    }
}
