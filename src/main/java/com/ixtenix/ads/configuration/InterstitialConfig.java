package com.ixtenix.ads.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Interstitial settings: the grid's full-page providers in waterfall order.
 */
public class InterstitialConfig extends BaseConfig {

    /**
     * NonRewardedAdManager's waterfall list; entries parse as AdProviderGridPayload.
     */
    public List<String> fullPageAdProviders = new ArrayList<>();
}
