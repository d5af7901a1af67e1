package com.ixtenix.ads.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * The periodically downloaded provider lists, which replace the grid's when they are newer.
 */
public class PeriodicAdsConfig extends BaseConfig {

    /**
     * Field names match the grid lists the managers read, e.g. adProviderPriority for banners.
     */
    public List<String> adProviderPriority = new ArrayList<>();
    public List<String> fullPageAdProviders = new ArrayList<>();
    public List<String> adRewardsProviders = new ArrayList<>();
}
