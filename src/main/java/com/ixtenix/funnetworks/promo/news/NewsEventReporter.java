/*
 * Turns promo news and creative lifecycle callbacks into BigQuery events in the "promo-news"
 * group. Each event has a type string, the subclass's news type in P5, and usually the news or
 * creative data as JSON custom data. Most methods first check that the group is active, and some
 * also flush the queue at once with sendEventsToBackend(true) while others only queue. The
 * tracker, context and data proxy come in through setters and must be set before the events that
 * use them.
 */
package com.ixtenix.funnetworks.promo.news;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Log;

import java.util.Date;

import org.json.JSONObject;

public abstract class NewsEventReporter implements OnCreativeDataParser, OnNewsDataParser {

    protected final String TAG = getClass().getSimpleName();

    /**
     * Supplied by the subclass and written to P5 of every event built here.
     */
    protected abstract String getNewsType();

    private NewsGridDataProxy newsGridDataProxy;

    protected BigQueryTracker bigQueryTracker;

    protected Context context;
    
    protected String lastShowSkipReason;

    /**
     * Delegates to the proxy, so setNewsGridDataProxy must be called first.
     */
    protected Date getDataTime() {
        return newsGridDataProxy.getDataTime();
    }

    /**
     * Gate used by most event methods; when the group is inactive they only log.
     */
    public boolean areNewsEventsActive() {

        return bigQueryTracker.isGroupActive("promo-news");

    }

    protected BigQueryEvent.Builder createPromoBuilder(String type) {
        return new BigQueryEvent.Builder("promo-news", type);
    }


    /**
     * Queued and flushed at once, like the no-valid-creatives, prepare-start, show-ready, open and
     * close events.
     */
    public void onMissingNewsData() {

        Log.w(TAG, "onMissingNewsData()");

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("data-missing")
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(event);
        bigQueryTracker.sendEventsToBackend(true);
    }

    /**
     * Unlike most methods here it does not check areNewsEventsActive, so the event is queued and
     * flushed even when the group is inactive. P2 carries the exception message and the raw JSON
     * goes into custom data.
     */
    @Override
    public void onNewsParseError(JSONObject jsonObject, Exception exception) {

        Log.w(TAG, "onNewsParseError: " + jsonObject, exception);

        BigQueryEvent event = createPromoBuilder("parse-error")
                .setP2(exception.getMessage())
                .setP5(getNewsType())
                .setCustomData(jsonObject.toString())
                .build(context);
        bigQueryTracker.addEvent(event);
        bigQueryTracker.sendEventsToBackend(true);
    }



    /**
     * Also ungated, but only queued, not flushed. The button-text variant below follows the same
     * pattern.
     */
    @Override
    public void onCreativeParseError(JSONObject jsonObject, Exception exception) {

        Log.w(TAG, "onCreativeParseError: " + jsonObject, exception);

        BigQueryEvent event = createPromoBuilder("parse-error-creative")
                .setP2(exception.getMessage())
                .setP5(getNewsType())
                .setCustomData(jsonObject.toString())
                .build(context);
        bigQueryTracker.addEvent(event);
    }

    @Override
    public void onButtonTextParseError(JSONObject jsonObject, Exception exception) {

        Log.w(TAG, "onButtonTextParseError: " + jsonObject, exception);

        BigQueryEvent event = createPromoBuilder("parse-error-buttontext")
                .setP2(exception.getMessage())
                .setP5(getNewsType())
                .setCustomData(jsonObject.toString())
                .build(context);
        bigQueryTracker.addEvent(event);
    }



    public void onNoValidCreatives(NewsData newsData) {

        Log.d(TAG, "onNoValidCreatives: " + newsData);

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("no-valid-creatives")
                .setP5(getNewsType())
                .setCustomData(newsData.toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);
        bigQueryTracker.sendEventsToBackend(true);
    }



    public void onPrepareCreativesStart(NewsData newsData) {

        Log.d(TAG, "onPrepareCreativesStart: " + newsData);

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("prepare-start")
                .setP5(getNewsType())
                .setCustomData(newsData.toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);
        bigQueryTracker.sendEventsToBackend(true);
    }

    public void onNewsReady(NewsData newsData, String mediation) {

        Log.d(TAG, "onNewsReady: " + newsData);

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("show-ready")
                .setP2(mediation)
                .setP5(getNewsType())
                .setCustomData(newsData.toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);
        bigQueryTracker.sendEventsToBackend(true);
    }



    /**
     * P3 is 1 for the background image and 0 for the overlay; the other creative-image events
     * below use the same encoding.
     */
    public void onCreativeImageCacheReadError(NewsCreativeHandler creativeHandler, boolean isBackgroundImage, Exception exception) {

        Log.w(TAG, "onCreativeImageCacheReadError: " + creativeHandler + " --- " + isBackgroundImage, exception);

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("creative-image-cache-read-error")
                .setP2(exception.getMessage())
                .setP3(isBackgroundImage ? 1L : 0L)
                .setP5(getNewsType())
                .setCustomData(creativeHandler.getCreativeData().toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);

    }

    /**
     * Reuses the cache-read-error event type with the fixed P2 "Zero data", so empty reads and
     * failed reads are recorded under one type.
     */
    public void onCreativeImageZeroCacheReadError(NewsCreativeHandler creativeHandler, boolean isBackgroundImage) {

        Log.w(TAG, "onCreativeImageZeroCacheReadError: " + creativeHandler + " --- " + isBackgroundImage);

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("creative-image-cache-read-error")
                .setP2("Zero data")
                .setP3(isBackgroundImage ? 1L : 0L)
                .setP5(getNewsType())
                .setCustomData(creativeHandler.getCreativeData().toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);

    }

    /**
     * count appears only in the log line; the event does not carry it.
     */
    public void onCreativeImageCacheWriteError(NewsCreativeHandler creativeHandler, boolean isBackgroundImage, int count, Exception exception) {

        Log.w(TAG, "onCreativeImageCacheWriteError: " + creativeHandler + " --- " + isBackgroundImage + " --- " + count, exception);

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("creative-image-cache-write-error")
                .setP2(exception.getMessage())
                .setP3(isBackgroundImage ? 1L : 0L)
                .setP5(getNewsType())
                .setCustomData(creativeHandler.getCreativeData().toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);

    }

    public void onCreativeImageDownloadStart(NewsCreativeHandler creativeHandler, boolean isBackgroundImage) {

        Log.d(TAG, "onCreativeImageDownloadStart: " + creativeHandler + " --- " + isBackgroundImage);

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("creative-image-download-start")
                .setP3(isBackgroundImage ? 1L : 0L)
                .setP5(getNewsType())
                .setCustomData(creativeHandler.getCreativeData().toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);

    }

    public void onCreativeImageDownloadError(NewsCreativeHandler creativeHandler, boolean isBackgroundImage, Exception exception) {

        Log.w(TAG, "onCreativeImageDownloadError: " + creativeHandler + " --- " + isBackgroundImage, exception);

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("creative-image-download-error")
                .setP2(exception.getMessage())
                .setP3(isBackgroundImage ? 1L : 0L)
                .setP5(getNewsType())
                .setCustomData(creativeHandler.getCreativeData().toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);

    }

    public void onCreativeImagePrepareStart(NewsCreativeHandler creativeHandler, boolean isBackgroundImage) {

        Log.d(TAG, "onCreativeImagePrepareStart: " + creativeHandler + " --- " + isBackgroundImage);

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("creative-image-prepare-start")
                .setP3(isBackgroundImage ? 1L : 0L)
                .setP5(getNewsType())
                .setCustomData(creativeHandler.getCreativeData().toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);

    }

    public void onCreativeImagePrepareFinish(NewsCreativeHandler creativeHandler, boolean isBackgroundImage, boolean isShouldAnimate) {

        Log.d(TAG, "onCreativeImagePrepareFinish: " + creativeHandler + " --- " + isBackgroundImage + " --- " + isShouldAnimate);

        if (!areNewsEventsActive()) {
            return;
        }

        // The P4 encoding is inverted relative to the other flags: isShouldAnimate true gives 0
        // and false gives 1.
        BigQueryEvent event = createPromoBuilder("creative-image-prepare-finish")
                .setP3(isBackgroundImage ? 1L : 0L)
                .setP4(isShouldAnimate ? 0L : 1L)
                .setP5(getNewsType())
                .setCustomData(creativeHandler.getCreativeData().toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);

    }

    /**
     * When shouldVerifyReason is true, a reason equal to the last one returns at once, with no log
     * and no event; reason must then be non-null because equals is called on it. Example: "x"
     * reported twice with verification yields one event, and without verification two. The last
     * reason is updated even when the group is inactive.
     */
    public String onShowSkip(NewsContext newsContext, String reason, boolean shouldVerifyReason) {

        if (shouldVerifyReason && reason.equals(lastShowSkipReason)) {
            return lastShowSkipReason;
        }

        Log.d(TAG, "onShowSkip: " + newsContext + " --- " + reason);

        if (areNewsEventsActive()) {
            BigQueryEvent event = createPromoBuilder("show-skip")
                    .setP2(reason)
                    .setP5(getNewsType())
                    .setCustomData(newsContext.getData().toJson().toString())
                    .build(context);
            bigQueryTracker.addEvent(event);
        }

        lastShowSkipReason = reason;

        return reason;

    }

    public void onNewsOpen(NewsContext newsContext, boolean firstTimeFlag) {

        Log.d(TAG, "onNewsOpen: " + newsContext + " --- " + firstTimeFlag);

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("open")
                .setP4(firstTimeFlag ? 1L : 0L)
                .setP5(getNewsType())
                .setCustomData(newsContext.getData().toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);
        bigQueryTracker.sendEventsToBackend(true);

    }

    /**
     * Custom data comes from the creative handler, not from newsContext, which appears only in the
     * log.
     */
    public void onCreativeShow(NewsContext newsContext, NewsCreativeHandler creativeHandler, boolean got3DTransitionNightBG) {

        Log.d(TAG, "onCreativeShow: " + newsContext + " --- " + creativeHandler + " --- " + got3DTransitionNightBG);

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("creative-show")
                .setP4(got3DTransitionNightBG ? 1L : 0L)
                .setP5(getNewsType())
                .setCustomData(creativeHandler.getCreativeData().toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);

    }

    /**
     * P3 tells the image, as elsewhere, and P4 is 1 when the texture error was recovered.
     */
    public void onCreativeTextureError(NewsContext newsContext, NewsCreativeHandler creativeHandler, boolean isBackgroundImage, boolean recovered) {

        Log.w(TAG, String.format("onCreativeTextureError(%s, %s, %b, %b)", newsContext, creativeHandler, isBackgroundImage, recovered));

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("creative-texture-error")
                .setP3(isBackgroundImage ? 1L : 0L)
                .setP4(recovered ? 1L : 0L)
                .setP5(getNewsType())
                .setCustomData(creativeHandler.getCreativeData().toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);
    }

    public void onCreativeClick(NewsContext newsContext, NewsCreativeHandler creativeHandler, boolean isButtonClick) {

        Log.d(TAG, "onCreativeClick: " + newsContext + " --- " + creativeHandler + " --- " + isButtonClick);

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("creative-click")
                .setP4(isButtonClick ? 1L : 0L)
                .setP5(getNewsType())
                .setCustomData(creativeHandler.getCreativeData().toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);

    }

    public void onNewsClose(NewsContext newsContext, boolean isMisClick) {

        Log.d(TAG, "onNewsClose: " + newsContext + " --- " + isMisClick);

        if (!areNewsEventsActive()) {
            return;
        }

        BigQueryEvent event = createPromoBuilder("close")
                .setP4(isMisClick ? 1L : 0L)
                .setP5(getNewsType())
                .setCustomData(newsContext.getData().toJson().toString())
                .build(context);
        bigQueryTracker.addEvent(event);
        bigQueryTracker.sendEventsToBackend(true);

    }



    // Properties

    public void setBigQueryTracker(BigQueryTracker value) {
        bigQueryTracker = value;
    }

    /**
     * Keeps only the application context, so the reporter does not hold on to the Activity.
     */
    public void setContext(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    public void setNewsGridDataProxy(NewsGridDataProxy value) {
        newsGridDataProxy = value;
    }

}
