package com.ixtenix.ads.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewarded video settings: the grid's rewarded providers in waterfall order.
 */
public class ClipConfig extends BaseConfig {

    /**
     * RewardedAdManager's waterfall list; entries parse as AdProviderGridPayload.
     */
    public List<String> adRewardsProviders = new ArrayList<>();
}
