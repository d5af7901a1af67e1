/*
 * Declares the floater's logging hooks, each naming the adapter the event concerns and the manager
 * whose handlers record it; FloaterEventsImpl maps them to event and summary calls.
 */
package com.ixtenix.ads.premiums.listeners;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.managers.CommonAdManager;

/**
 * The floater's ad events, logged for its adapter through its manager.
 */
public interface FloaterEvents {
    void logWaterfallStarted(BaseAdapter adapter, CommonAdManager manager);

    void logAdFetch(BaseAdapter adapter, CommonAdManager manager);

    void logAdLoaded(BaseAdapter adapter, CommonAdManager manager);

    void logAdLoadFailed(BaseAdapter adapter, CommonAdManager manager, O7LoadStatus loadStatus);

    void logAdClicked(BaseAdapter adapter, CommonAdManager manager);

    void logAdShown(BaseAdapter adapter, CommonAdManager manager);

    void logAdShowFailed(BaseAdapter adapter, CommonAdManager manager);

    void logAdClosed(BaseAdapter adapter, CommonAdManager manager, boolean rewarded);

    /**
     * The one hook keyed by country code and ad position rather than by an adapter.
     */
    void logInContextAdRequest(String countryCode, String position, CommonAdManager manager);
}
