package com.ixtenix.ads.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Native ad settings: the grid's native providers in waterfall order.
 */
public class NativeAdsConfig extends BaseConfig {

    /**
     * NativeAdManager's waterfall list; entries parse as AdProviderGridPayload.
     */
    public List<String> nativeAdProviders = new ArrayList<>();
}
