/*
 * Builds hardcoded server-to-server provider entries and appends them to a caller's provider list,
 * as a debug option. shouldAddHardcodedS2SProviders allows this only when the user is in the NPA
 * bucket and the "useHardcodedS2SProviders" ads preference is checked. addHardcodedS2SProvider
 * picks entries by ad type and then adds a NoFill entry. convertS2SToFullJson formats each entry
 * as a tagged JSON-like string.
 */
package com.ixtenix.ads.utils.s2s;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class S2SDebugSettings {

    public boolean shouldAddHardcodedS2SProviders(Context context, boolean isNPABucket) {
        return isNPABucket && AdsPreferenceUtil.isAdsPreferenceChecked(context, "useHardcodedS2SProviders");
    }

    /**
     * Changes and returns the list that was passed in. An entry equal to one already in the list
     * is skipped, so repeated calls add nothing new.
     */
    public List<String> addHardcodedS2SProvider(List<String> providerNames, O7AdType adType) {
        List<String> hardCodedProviders = new ArrayList<>();
        switch (adType) {
            case BANNER:
                hardCodedProviders.add(convertS2SToFullJson("s2s:smaato", "s2s:smaato", "setup.banner-smaato.21.html", "", "\"adSpace\":0,\"pub\":\"0\""));
                break;
            case INTERSTITIAL:
                hardCodedProviders.add(convertS2SToFullJson("s2s:superawesome", "s2s:superawesome", "setup.interstitial-superawesome.5.html", "", ""));
                hardCodedProviders.add(convertS2SToFullJson("s2s:smaato", "s2s:smaato", "setup.interstitial-smaato.25.html", "", ""));
                break;
            case REWARDED:
                hardCodedProviders.add(convertS2SToFullJson("s2s:smartstream_13plus", "s2s:smartstream_13plus", "setup.clip-smartstream_13plus.9.html", "", "\"DE\":\"prec0-0%3D4621\",\"CH\":\"prec0-0%3D4631\",\"AT\":\"prec0-0%3D4627\",\"category\":\"13plus\""));
                hardCodedProviders.add(convertS2SToFullJson("s2s:smaato", "s2s:smaato", "setup.clip-smaato.18.html", "", ""));
                break;
            default:
        }
        // Added for every ad type, including types the switch does not list, so every call makes
        // sure a NoFill entry is present.
        hardCodedProviders.add(convertS2SToFullJson("NoFill", "nofill", "nofill", "", ""));
        for (String providerJson : hardCodedProviders) {
            if (!providerNames.contains(providerJson)) {
                providerNames.add(providerJson);
            }
        }
        return providerNames;
    }

    private String convertS2SToFullJson(String name, String partnerId,
                                        String serviceName, String serverToServer, String vendorAdditionalSdkData) {
        // Values are inserted without escaping; for example ("NoFill", "nofill", "nofill", "", "")
        // gives hardcoded-NoFill:{"d":{"iT":"s2s", "sP":[], "iD":{"pI":"nofill","tN":"nofill"}},
        // "p":{}}.
        return "hardcoded-" + name + ":{\"d\":{\"iT\":\"s2s\", \"sP\":["+ serverToServer +"], \"iD\":{\"pI\":\"" + partnerId
                + "\",\"tN\":\"" + serviceName + "\"}}, \"p\":{"+ vendorAdditionalSdkData + "}}";
    }

}
