/*
 * Turns each floater step into calls on the given manager's event handler. Fetch, load, click and
 * impression also add to the ad summary counts, under the manager's ad type and the adapter's
 * name. Waterfall start, load failure, show failure and close go only to the event handler. The
 * in-context request goes to the app-wide AdManager callback instead.
 */
package com.ixtenix.ads.premiums;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.managers.CommonAdManager;
import com.ixtenix.ads.premiums.listeners.FloaterEvents;
import com.ixtenix.talkingfriends.ad.AdManager;

/**
 * Logs the floater's steps as its manager's FLOATER_ events, and counts its requests, loads,
 * impressions and clicks in the ad summary.
 */
public class FloaterEventsImpl implements FloaterEvents {

    @Override
    public void logWaterfallStarted(BaseAdapter adapter, CommonAdManager manager) {
        manager.getEventHandler().onWaterfallStarted();
    }

    @Override
    public void logAdFetch(BaseAdapter adapter, CommonAdManager manager) {
        manager.getEventHandler().fetchCalled(adapter);
        // The summary counts this as a request for the adapter's network name, one per fetch call.
        manager.getAdSummaryEventHandler().onRequest(manager.getAdType(), adapter.getName());
    }

    @Override
    public void logAdLoaded(BaseAdapter adapter, CommonAdManager manager) {
        manager.getEventHandler().onAdLoadSuccessCalled(adapter);
        manager.getAdSummaryEventHandler().onLoad(manager.getAdType(), adapter.getName());
    }

    @Override
    public void logAdLoadFailed(BaseAdapter adapter, CommonAdManager manager, O7LoadStatus loadStatus) {
        // A failed load reaches only the event handler; the summary has no count for it.
        manager.getEventHandler().onAdLoadFailCalled(adapter, loadStatus);
    }

    @Override
    public void logAdClicked(BaseAdapter adapter, CommonAdManager manager) {
        manager.getEventHandler().onAdClickCalled(adapter);
        manager.getAdSummaryEventHandler().onClick(manager.getAdType(), adapter.getName());
    }

    @Override
    public void logAdShown(BaseAdapter adapter, CommonAdManager manager) {
        manager.getEventHandler().onAdShowSuccessCalled(adapter);
        manager.getAdSummaryEventHandler().onImpression(manager.getAdType(), adapter.getName());
    }

    @Override
    public void logAdShowFailed(BaseAdapter adapter, CommonAdManager manager) {
        // A show asked before any load has no adapter to log for.
        if (adapter != null) {
            manager.getEventHandler().onAdShowFailCalled(adapter);
        }
    }

    @Override
    public void logAdClosed(BaseAdapter adapter, CommonAdManager manager, boolean rewarded) {
        // The rewarded flag passes through as given; onReward of the summary is not called from
        // here.
        manager.getEventHandler().onAdClosedCalled(adapter, rewarded);
    }

    @Override
    public void logInContextAdRequest(String countryCode, String position, CommonAdManager manager) {
        // Logged as the event InContextAdRequest, with the country code and position as its two
        // parameters.
        AdManager.getAdManagerCallback().logEvent("InContextAdRequest", countryCode, position);
    }
}
