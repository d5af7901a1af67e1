/*
 * Copies the S2S template URL list out of a config, casting the config to the class that matches
 * the ad type.
 */
package com.ixtenix.ads.utils.s2s;

import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.configuration.ClipConfig;
import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.Workaround;

import java.util.ArrayList;
import java.util.List;

/**
 * Access point for the S2S template names of a config,
 * picked by the concrete config type of the ad type.
 */
@Workaround
public class S2STemplateUrlsRetrieverWorkaround {

    public static List<String> getTemplateNames(BaseConfig mConfiguration, O7AdType adType) {
        switch (adType) {
            case BANNER:
                // A config whose class does not match the ad type throws ClassCastException. The
                // copy lets callers change the list without touching the config.
                return new ArrayList<>(((BannerConfig) mConfiguration).ad.s2sTemplateURLs);
            case INTERSTITIAL:
                return new ArrayList<>(((InterstitialConfig) mConfiguration).ad.s2sTemplateURLs);
            case REWARDED:
                return new ArrayList<>(((ClipConfig) mConfiguration).ad.s2sTemplateURLs);
            // Any other ad type yields null, not an empty list.
            default:
                return null;
        }
    }

}
