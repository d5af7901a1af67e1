/*
 * Turns the button image callbacks of manual news into tracked events, beside the news events of
 * the base class. Each callback names an event type and passes a message and an optional number to
 * addButtonEvent. That method always logs the event, and only queues it on the BigQuery tracker
 * while news events are active.
 */
package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.promo.news.NewsContext;
import com.ixtenix.funnetworks.promo.news.NewsEventReporter;
import com.ixtenix.funnetworks.util.Log;

/**
 * Event related code for {@link ManualNewsManager}: the news events of the base, and those of
 * the button images, named like the creative image events with "button-image" for
 * "creative-image".
 */
public class ManualNewsEventReporter extends NewsEventReporter {

    @Override
    protected String getNewsType() {
        // This value also goes into P5 of every button event below, so manual and automatic news
        // events can be told apart.
        return "manual";
    }

    public void onButtonImageCacheReadError(ManualNewsButtonHandler handler, Exception exception) {
        addButtonEvent("button-image-cache-read-error", handler, exception.getMessage(), null);
    }

    public void onButtonImageZeroCacheReadError(ManualNewsButtonHandler handler) {
        // A cache that was read but held no data is reported under the same type as a failed read;
        // P2 "Zero data" tells the two apart.
        addButtonEvent("button-image-cache-read-error", handler, "Zero data", null);
    }

    public void onButtonImageCacheWriteError(ManualNewsButtonHandler handler, int count, Exception exception) {
        addButtonEvent("button-image-cache-write-error", handler, exception.getMessage(), null);
    }

    public void onButtonImageDownloadStart(ManualNewsButtonHandler handler) {
        addButtonEvent("button-image-download-start", handler, null, null);
    }

    public void onButtonImageDownloadError(ManualNewsButtonHandler handler, Exception exception) {
        addButtonEvent("button-image-download-error", handler, exception.getMessage(), null);
    }

    public void onButtonImagePrepareStart(ManualNewsButtonHandler handler) {
        addButtonEvent("button-image-prepare-start", handler, null, null);
    }

    public void onButtonImagePrepareFinish(ManualNewsButtonHandler handler, boolean fromCache) {
        // P4 is 1 when the image came from the cache and 0 when it was downloaded.
        addButtonEvent("button-image-prepare-finish", handler, null, fromCache ? 1L : 0L);
    }

    /**
     * P4 is 1 when the context is still current (the button is tried again).
     */
    public void onButtonTextureError(NewsContext newsContext, ManualNewsButtonHandler handler, boolean recovered) {
        addButtonEvent("button-texture-error", handler, null, recovered ? 1L : 0L);
    }

    private void addButtonEvent(String type, ManualNewsButtonHandler handler, String p2, Long p4) {
        // Logged before the activity check, so the debug log shows button events even when none
        // are tracked.
        Log.d(TAG, type + ": " + handler + " --- " + p2);

        if (!areNewsEventsActive()) {
            return;
        }

        // The custom data is the JSON of the handler's creative, so each event shows which
        // creative the button belongs to.
        BigQueryEvent event = createPromoBuilder(type)
                .setP2(p2)
                .setP4(p4)
                .setP5(getNewsType())
                .setCustomData(handler.getCreativeData().toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);
    }
}
