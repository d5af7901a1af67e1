/*
 * Reports auto news events: onNewsAlreadyShown logs and, only while news events are active, adds
 * an "already-shown" promo event tagged with the news type "auto" to the BigQuery tracker.
 */
package com.ixtenix.funnetworks.promo.news.auto;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.promo.news.NewsEventReporter;
import com.ixtenix.funnetworks.util.Log;

/**
 * Event related code for {@link AutoNewsManager}.
 */
public class AutoNewsEventReporter extends NewsEventReporter {

    public void onNewsAlreadyShown() {
        Log.d(TAG, "onNewsAlreadyShown()");
        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("already-shown")
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(event);
    }

    @Override
    protected String getNewsType() {
        return "auto";
    }

}
