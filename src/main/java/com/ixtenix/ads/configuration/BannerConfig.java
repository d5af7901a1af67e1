package com.ixtenix.ads.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner settings: the grid's banner providers in waterfall order.
 */
public class BannerConfig extends BaseConfig {

    /**
     * Starts empty, not null; being public, it can still be replaced as a whole.
     */
    public List<String> adProviderPriority = new ArrayList<>();
}
