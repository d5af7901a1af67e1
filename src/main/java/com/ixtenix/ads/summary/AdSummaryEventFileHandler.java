/*
 * Counts ad events per ad type and partner network, stores the counts as JSON in the app files
 * directory and reports them once as an "ad-summary" BigQuery event. init loads the counts saved
 * by a previous run into preAdSummaryData, marks a first run when none exist and starts fresh
 * counts. Each on* callback first calls sendAdSummary, which sends the previous counts (or the
 * current ones if there are none), and then increments its counter. saveAdSummaryData writes the
 * current counts for the next init. Every public method except init asserts that init ran first.
 */
package com.ixtenix.ads.summary;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import junit.framework.Assert;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;

public class AdSummaryEventFileHandler implements  AdSummaryEventHandler {

    static final String TAG = AdSummaryEventFileHandler.class.getSimpleName();
    private static final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(AdSummaryEventFileHandler.class);
    static final String SUMMARY_EVENT_FILE_NAME = "adSummary.json";

    /**
     * Field visibility ANY lets Jackson read and write the five private maps of AdSummaryData
     * without getters or setters.
     */
    private static ObjectMapper mapper = new ObjectMapper().setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
    /**
     * idx is the slot in each partner's count array, whose length is Event.values().length, so the
     * indexes must stay 0 to 4 in order.
     */
    enum Event {
        REQUEST(0),
        LOAD(1),
        IMPRESSION(2),
        CLICK(3),
        REWARD(4);

        public int idx;

        Event(int idx) {
            this.idx = idx;
        }
    }

    /**
     * Serializes as one map per ad type from partner to counts, e.g.
     * {"banner":{"X":[req,load,impression,click,reward]},...}.
     */
    static class AdSummaryData {
        private HashMap<String, long[]> banner;
        private HashMap<String, long[]> interstitial;
        private HashMap<String, long[]> video;
        private HashMap<String, long[]> floater;
        private HashMap<String, long[]> nativeAd;

        AdSummaryData() {
            banner = new HashMap<>();
            interstitial = new HashMap<>();
            video = new HashMap<>();
            floater = new HashMap<>();
            nativeAd = new HashMap<>();
        }

        /**
         * Creates a zeroed array the first time a partner is seen, then bumps one slot. For
         * example, a CLICK on banner partner "X" increments banner["X"][3].
         */
        void receivedNewEvent(O7AdType type, String partner, Event event) {
            mLogger.debug(TAG, String.format("%s type: '%s' partner: '%s'", event.name(), type.name(), partner));

            final HashMap<String, long[]> adEvtMap = getMApFromAdType(type);
            if (adEvtMap != null){
                if (!adEvtMap.containsKey(partner)) {
                    adEvtMap.put(partner, new long[Event.values().length]);
                }

                long[] eventCounts = adEvtMap.get(partner);
                synchronized (eventCounts) {
                    eventCounts[event.idx]++;
                }
            } else
                mLogger.warning(TAG, "Unknown O7AdType: '" + type.name() + "'");
        }

        /**
         * Ad types without a map, such as GAME_AD_INLINE_BANNER, return null, so their events are
         * logged as unknown and not counted.
         */
        private HashMap<String, long[]> getMApFromAdType(O7AdType type) {
            switch (type) {
                case BANNER:
                    return banner;
                case INTERSTITIAL:
                    return interstitial;
                case REWARDED:
                    return video;
                case FLOATER:
                    return floater;
                case NATIVE_AD:
                    return nativeAd;
                default:
                    return null;
            }
        }
    }

    /**
     * Static and package-visible, so the counts are shared across instances.
     */
    static AdSummaryData adSummaryData;
    private BigQueryTracker mBigQueryTracker;
    private Context mContext;
    private boolean mFirstRun = true;
    private static AdSummaryData preAdSummaryData;
    private boolean alreadySent = false;


    @Override
    public void init(BigQueryTracker bigQueryTracker, Context context) {
        if (isInitialized) {
            mLogger.warning(TAG, "Already initialized");
            return;
        }

        this.mBigQueryTracker = bigQueryTracker;
        this.mContext = context;

        // Only on the first init of the process is a file read. A missing or unreadable file
        // yields null, which leaves preAdSummaryData null and mFirstRun true.
        if (adSummaryData == null) {
            // load from file
            adSummaryData = getAdSummaryDataFromFile(context);
            preAdSummaryData = adSummaryData;
        }

        if (adSummaryData != null)
            mFirstRun = false;

        // The previous run's data is kept only in preAdSummaryData. Counting for this run always
        // starts from empty maps.
        adSummaryData = new AdSummaryData();

        isInitialized = true;
    }

    /**
     * Static, so once any instance is initialized, init on another instance returns early and
     * leaves that instance's tracker and context null.
     */
    private static boolean isInitialized = false;

    @Override
    public void onRequest(O7AdType type, String adNetworkName) {
        Assert.assertTrue("'init()' must be called before the call to this method", isInitialized);

        // The send comes before the increment. On a first run, the first send therefore carries
        // the fresh, still-empty counts, flagged with P3 = 1.
        sendAdSummary();

        adSummaryData.receivedNewEvent(type, adNetworkName, Event.REQUEST);
    }

    @Override
    public void onLoad(O7AdType type, String adNetworkName) {
        Assert.assertTrue("'init()' must be called before the call to this method", isInitialized);

        sendAdSummary();

        adSummaryData.receivedNewEvent(type, adNetworkName, Event.LOAD);
    }

    @Override
    public void onImpression(O7AdType type, String adNetworkName) {
        Assert.assertTrue("'init()' must be called before the call to this method", isInitialized);

        sendAdSummary();

        adSummaryData.receivedNewEvent(type, adNetworkName, Event.IMPRESSION);
    }

    @Override
    public void onClick(O7AdType type, String adNetworkName) {
        Assert.assertTrue("'init()' must be called before the call to this method", isInitialized);

        sendAdSummary();

        adSummaryData.receivedNewEvent(type, adNetworkName, Event.CLICK);
    }

    @Override
    public void onReward(O7AdType type, String adNetworkName) {
        Assert.assertTrue("'init()' must be called before the call to this method", isInitialized);

        sendAdSummary();

        adSummaryData.receivedNewEvent(type, adNetworkName, Event.REWARD);
    }

    @Override
    public void saveAdSummaryData() {
        Assert.assertTrue("'init()' must be called before the call to this method", isInitialized);

        try {
            // Overwrites the file with this run's counts only. An IOException is logged, not
            // thrown.
            mapper.writeValue(new File(mContext.getFilesDir(), SUMMARY_EVENT_FILE_NAME), adSummaryData);
        } catch (IOException e) {
            mLogger.error(TAG, "Unable to save adSummaryData object to file", e);
        }
    }

    private void sendAdSummary() {

        // These early returns leave alreadySent false, so the next event tries to send again.
        if (mBigQueryTracker == null) {
            mLogger.warning(TAG, "BigQueryTracker is null. Unable to send event 'ad-summary'");
            return;
        }

        if (mContext == null) {
            mLogger.warning(TAG, "Context is null. Unable to send event 'ad-summary'");
            return;
        }

        if (alreadySent) {
            mLogger.warning(TAG, "Event already sent for this session. Skipping send send event 'ad-summary'");
            return;
        }

        AdSummaryData sendAdSummaryData = (preAdSummaryData != null) ? preAdSummaryData : adSummaryData;
        String custom = adSummaryDataToJsonString(sendAdSummaryData);

        BigQueryEvent.Builder bqEventBuilder = BigQueryEvent.Builder.createBuilder("ad-summary", "ad-summary");

        bqEventBuilder.setElapsedTime(GridManager.getGts(mContext));
        bqEventBuilder.setCustomData(custom);


        if (mFirstRun) {
            bqEventBuilder.setP3(1L);
        }

        mBigQueryTracker.addEvent(bqEventBuilder.build(mContext), true);
        boolean suc = mBigQueryTracker.sendEventsToBackend(false, true);
        // Set whether or not the send succeeded, so this instance never retries a failed send.
        alreadySent = true;
        if (!suc) {
            mLogger.warning(TAG, "Unable to send event 'ad-summary'. Check logs with TAG: 'BigQueryTracker' for details");
        }
    }

    /**
     * Returns null both when the file is absent and when parsing fails. After a failure, the "No
     * stored" debug line is logged as well.
     */
    AdSummaryData getAdSummaryDataFromFile(Context context) {
        File file = new File(context.getFilesDir(), SUMMARY_EVENT_FILE_NAME);
        if (file.exists()) {
            try {
                return mapper.readValue(file, AdSummaryData.class);
            } catch (IOException e) {
                mLogger.error(TAG, "Unable to get stored ad summary from file '" + SUMMARY_EVENT_FILE_NAME + "'", e);
            }
        }
        mLogger.debug(TAG, "No stored ad summary from file '" + SUMMARY_EVENT_FILE_NAME + "'");

        return null;
    }

    /**
     * Returns null for null input or a serialization error, and that null is then passed to
     * setCustomData.
     */
    private String adSummaryDataToJsonString(AdSummaryData adSummaryData) {
        String adSummaryDataString = null;

        if (adSummaryData != null) {
            try {
                adSummaryDataString = mapper.writeValueAsString(adSummaryData);
            } catch (IOException e) {
                mLogger.error(TAG, "Unable to convert adSummaryData object to json string", e);
            }
        }

        return adSummaryDataString;
    }
}
