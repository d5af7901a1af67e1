/*
 * Declares the adapter-side data an S2S bridge reads (barcode payload, test mode, age gate,
 * params, activity) and the values it hands back.
 */
package com.ixtenix.ads.s2s.javascript.interfaces;

import android.app.Activity;

import com.ixtenix.ads.barcode.FingerprintPayload;
import com.ixtenix.ads.s2s.javascript.S2SBaseJSBridgeImpl;
import com.ixtenix.ads.utils.AgeGateInfo;

/**
 * What an S2S bridge asks of its adapter.
 */
public interface S2SBaseAdapterJSInfoProvider {

    void setJSFingerPrint(int fingerPrint);

    FingerprintPayload getFingerprintPayload();

    /**
     * The bridge reports the reply's S2SResponseType together with the reply text.
     */
    void setAdResponseAndType(S2SBaseJSBridgeImpl.S2SResponseType responseType, String adResponse);

    boolean isTestMode();

    AgeGateInfo getAgeGateInfo();

    String getParams();

    Activity getWeakReferenceActivity();
}
