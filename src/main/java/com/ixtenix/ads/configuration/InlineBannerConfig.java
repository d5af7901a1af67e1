package com.ixtenix.ads.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Inline banner settings: the grid's inline banner providers in waterfall order.
 */
public class InlineBannerConfig extends BaseConfig {

    /**
     * The inline banner's waterfall list; entries parse as AdProviderGridPayload.
     */
    public List<String> inlineBannerAdProviderList = new ArrayList<>();
}
