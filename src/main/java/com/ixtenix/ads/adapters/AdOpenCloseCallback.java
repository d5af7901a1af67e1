package com.ixtenix.ads.adapters;

import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;

/**
 * What an adapter tells its manager about an ad it shows.
 */
public interface AdOpenCloseCallback {

    void onAdShown(BaseAdapter adapter);

    /**
     * A failure reports only the ad type, not the adapter.
     */
    void onAdShownFail(O7AdType adType);

    void onAdClicked(BaseAdapter adapter);

    void onAdClosed(BaseAdapter adapter, boolean rewarded);

    void softPause(O7AdInfo adInfo);

    void softResume(O7AdInfo adInfo);
}
