package com.ixtenix.ads.selectors;

import android.app.Activity;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.BannerRequestingABTest;

import java.util.List;

/**
 * Picks the adapter that loads an ad from a format's provider list.
 */
public interface AdSelector<T extends BaseConfig> {

    /**
     * Blocks until an adapter has loaded or every one has failed, been skipped or timed out.
     *
     * @return the adapter that loaded, or null
     */
    BaseAdapter selectAd(Activity activity, T config, List<BaseAdapter> adapters);

    AgeGateInfo getAgeGateInfo();

    void setDebugMode(boolean isDebugMode);

    /**
     * selectAd blocks its thread, so stopping it has to come from another thread.
     */
    void forceStopSelector();

    /**
     * The banner-requesting test group the selection runs under.
     */
    void setTestGroup(BannerRequestingABTest testGroup);
}
