/*
 * Copies the age gate's consent and age state into myTarget's process-wide privacy settings before
 * a request.
 */
package com.ixtenix.ads.adapters;

import com.my.target.common.MyTargetPrivacy;
import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.utils.AgeGateInfo;

public class MytargetManager {

    /**
     * Synchronized because it writes static SDK settings. Outside IBA mode nothing is changed.
     * Consent is set only in GDPR countries, keyed by the adapter's network name, while age
     * restriction is set in every IBA case and is true when the age gate does not allow passing
     * age.
     */
    static synchronized void updateGDPR(Adapter adapter) {
        if (!adapter.isIBAMode()) return;
        AgeGateInfo ageGateInfo = adapter.getAgeGateInfo();

        if (ageGateInfo.isGdprCountry()) {
            MyTargetPrivacy.setUserConsent(ageGateInfo.haveConsentForProvider(adapter.getNetworkName().toString()));
        }

        MyTargetPrivacy.setUserAgeRestricted(!ageGateInfo.canPassAge());
    }
}
