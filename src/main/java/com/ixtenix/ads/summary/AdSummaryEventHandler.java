package com.ixtenix.ads.summary;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

/**
 * Counts each ad network's requests, loads, impressions, clicks and rewards per ad type.
 */
public interface AdSummaryEventHandler {

    /**
     * Gives the tracker the counts are sent through, and the context.
     */
    void init(BigQueryTracker bigQueryTracker, Context context);

    /**
     * Each count is kept per ad type and network name, as passed.
     */
    void onRequest(O7AdType type, String adNetworkName);

    void onLoad(O7AdType type, String adNetworkName);

    void onImpression(O7AdType type, String adNetworkName);

    void onClick(O7AdType type, String adNetworkName);

    void onReward(O7AdType type, String adNetworkName);

    /**
     * Stores this run's counts, to be sent on the next run.
     */
    void saveAdSummaryData();
}
