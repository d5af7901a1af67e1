/*
 * Keeps the process-wide Mintegral SDK setup used by the Mobvista adapters. initMobvista sets the
 * personal-data consent and the IBA flag before SDK init, then reports the user's age and gender
 * after it. The static flag is what each adapter's skipRequest compares with its own mode.
 */
package com.ixtenix.inventory.adapters;

import android.app.Activity;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.MIntegralUser;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.utils.AgeGateInfo;

import java.util.Calendar;
import java.util.Map;

public class MobvistaManager {

    /**
     * Only ever set to true and never cleared here, so once any IBA adapter has initialised, it
     * stays true.
     */
    private static boolean mobvistaSetToIBA;

    /**
     * Synchronized so that concurrent setups do not interleave; it runs the full SDK init on each
     * call.
     */
    static synchronized void initMobvista(Adapter adapter, Activity activity,
            String appId, String sign) {
        MIntegralSDK mtgSDK = MIntegralSDKFactory.getMIntegralSDK();
        Map<String, String> sdkMap = mtgSDK.getMTGConfigurationMap(appId, sign);
        setIba(mtgSDK, adapter, activity);
        mtgSDK.init(sdkMap, activity);
        setAgeAndGender(mtgSDK, adapter);
    }

    static boolean isMobvistaSetToIBA() {
        return mobvistaSetToIBA;
    }

    private static synchronized void setAgeAndGender(MIntegralSDK mtgSDK,
            Adapter adapter) {
        if (!adapter.isIBAMode()) {
            return;
        }

        AgeGateInfo ageGateInfo = adapter.getAgeGateInfo();
        String providerName = adapter.getNetworkName().toString();

        if (ageGateInfo.haveConsentForProvider(providerName)) {
            MIntegralUser user = new MIntegralUser();

            if (ageGateInfo.canPassAge()) {
                int yt = ageGateInfo.getAgeGateYearOfBirth();
                if (yt > 0) {
                    // Age is the current calendar year minus the birth year; a birth year of 0 or
                    // less leaves the age unset.
                    yt = Calendar.getInstance().get(Calendar.YEAR) - yt;
                    user.setAge(yt);
                }
            }

            if (ageGateInfo.canPassGender()) {
                int g = ageGateInfo.getAgeGateUserGender().getValue();
                user.setGender(g);
            }

            mtgSDK.reportUser(user);
        }
    }

    private static synchronized void setIba(MIntegralSDK mtgSDK, Adapter adapter,
            Activity activity) {
        AgeGateInfo ageGateInfo = adapter.getAgeGateInfo();

        if (adapter.isIBAMode()) {
            mobvistaSetToIBA = true;

            if (ageGateInfo.isGdprCountry()) {
                boolean haveConsent = ageGateInfo.haveConsentForProvider(adapter.getNetworkName().toString());

                // In a GDPR country, an IBA adapter sends 1 when it has consent for its network
                // and 0 without; outside GDPR countries nothing is sent.
                int state = 0;
                if (haveConsent) {
                    state = 1;
                }
                mtgSDK.setUserPrivateInfoType(activity,
                        "authority_general_data", state);
            }
        } else {
            // Contextual mode in a GDPR country always sends 0.
            if (ageGateInfo.isGdprCountry()) {
                mtgSDK.setUserPrivateInfoType(activity,
                        "authority_general_data", 0);
            }
        }
    }
}
