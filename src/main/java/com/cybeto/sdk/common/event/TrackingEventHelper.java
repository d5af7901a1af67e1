/*
 * Records SDK analytics events in a local database table and uploads them to a backend in batches.
 * Each public add method maps its arguments onto fixed positional slots of the private addEvent.
 * That method drops the event unless events are enabled and its group is active, then builds a
 * TrackingEvent with network, device and identity data and stores it in a transaction.
 * sendEventsToBackend reads stored events and checks whether a full batch or the configured
 * interval has been reached; sendEvents then uploads one batch, deletes those rows and saves the
 * send time. The setters must run before events are recorded: eventsEnabled starts false and
 * activeGroupIds starts null, so nothing is stored until both are set.
 */
package com.cybeto.sdk.common.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.AbstractConfiguration.EventsGroup;
import com.cybeto.sdk.common.AbstractDatabase;
import com.cybeto.sdk.common.AbstractStateStore;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.db.DatabaseExecuteCallback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingEventHelper {

    private static final String TAG = TrackingEventHelper.class.getName();

    /**
     * Base name of the preferences file; storePT and getPT append "_PUB" or "_ADV", so publisher
     * and advertiser roles keep separate PT values under the same key.
     */
    private static final String PREF_EVENT_CONF = "bee7EventPref";
    private static final String PREF_EVENT_PT_KEY = "bee7EventPrefPtKey";

    /**
     * Default batch size, used until setEventsBatchSize replaces it.
     */
    private static final int EVENTS_MAX_SIZE = 100;

    /**
     * Which of setAdvertiserId or setPublisherId ran last; NONE until then. It picks the PT
     * preferences file (NONE and PUBLISHER both read "_PUB") and is sent as the app type on
     * upload.
     */
    public enum AppType {NONE, ADVERTISER, PUBLISHER}

    public enum EventType {
        CLIENT_EARN, CLIENT_EARN_FAILED, CLIENT_CLAIM, CLIENT_CLAIM_FAILED, CLIENT_SERVICE_CREATE_FAILED, CLIENT_SERVICE_FAILED,
        IMPRESSION, IMPRESSION_GW, IMPRESSION_GW_CLOSE, IMPRESSION_GW_BUTTON, IMPRESSION_APP, OPEN, CLICK_URL_FAILED, CLIENT_GMS_FAILED,
        CLIENT_ADVERTISER_SESSION, CLIENT_PUBLISHER_SESSION, VIDEO_PREQUALIFICATION_WATCHED, VIDEO_PREQUALIFICATION_START, VIDEO_PREQUALIFICATION_FAILED,
        VIDEO_PREQUALIFICATION_MUTE, VIDEO_PREQUALIFICATION_FULLSCREEN, VIDEO_PREQUALIFICATION_REPLAY, BANNER_NOTIFICATION_ACTION,
        CLIENT_SERVICE_EARN, REENGAGEMENT_CONNECT_FAILED, CLIENT_SERVICE_NOTIFICATION, REENGAGEMENT_CONNECT_TRY,
        REENGAGEMENT_CONNECT_SUCCEEDED, REENGAGEMENT_CONNECT_SWITCH, CLIENT_SERVICE_PROC_FAILED, REENGAGEMENT_ENABLED,
        REENGAGEMENT_DISABLED, REENGAGEMENT_WHITELIST_FILE, VIDEO_PREQUALIFICATION_CLOSED, VIDEO_PREQUALIFICATION_PAUSED, VIDEO_AD_LOAD_REQUESTED,
        VIDEO_AD_VIEW_COMPLETED, VIDEO_AD_PART_VIEW_COMPLETED, IMPRESSION_EXTERNAL, CLICK_EXTERNAL
    }

    private final Context context;
    private final AbstractDatabase database;
    private final AbstractBackendCommunication backendCommunication;
    /**
     * Root status is checked once at construction and copied into every event.
     */
    private final boolean rooted;
    private final AbstractStateStore stateStore;
    private final String advertisingId;

    /**
     * Null until setActiveGroupIds is called, and a null set makes addEvent skip every event. The
     * reference is kept as given, so later changes the caller makes to the set change which groups
     * pass.
     */
    private Set<EventsGroup> activeGroupIds;
    /**
     * Seconds between time-based uploads; sendEventsToBackend multiplies it by 1000. With 0, every
     * call counts as due once the stored send time is not in the future.
     */
    private int eventsIntervalSeconds;
    private boolean eventsEnabled;
    /**
     * Both the upload batch size and the batch-full trigger; sendEventsToBackend loads one more
     * row than this to detect leftovers.
     */
    private int eventsBatchSize = EVENTS_MAX_SIZE;

    private String reportingId;
    /**
     * Mirrors whichever of advertiserId or publisherId was set last, and is stored in each event
     * next to the per-call userId and appId.
     */
    private String appId;

    private String advertiserId;
    private String publisherId;
    private AppType appType = AppType.NONE;
    private String appVersion;
    private String sdkVersion;

    /**
     * If the package lookup fails, only a debug message is logged and appVersion stays null, so
     * events carry a null app version.
     */
    public TrackingEventHelper(Context context, AbstractDatabase database, AbstractBackendCommunication backendCommunication, AbstractStateStore stateStore, String advertisingId) {
        this.context = context;
        this.database = database;
        this.backendCommunication = backendCommunication;
        this.rooted = Utils.isRooted();
        this.stateStore = stateStore;
        this.advertisingId = advertisingId;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to get app version" + e.getMessage());
        }
        sdkVersion = "5.0.3";
    }

    public void setActiveGroupIds(Set<EventsGroup> activeGroupIds) {
        this.activeGroupIds = activeGroupIds;
    }

    public void setEventsIntervalSeconds(int eventsIntervalSeconds) {
        this.eventsIntervalSeconds = eventsIntervalSeconds;
    }

    public void setEventsEnabled(boolean enabled) {
        this.eventsEnabled = enabled;
    }

    public void setEventsBatchSize(int size) {
        this.eventsBatchSize = size;
    }

    public void setReportingId(String reportingId) {
        this.reportingId = reportingId;
    }

    /**
     * Switches the role to ADVERTISER and overwrites appId, undoing an earlier setPublisherId; the
     * two setters are exclusive and the last call wins.
     */
    public void setAdvertiserId(String advertiserId) {
        this.advertiserId = advertiserId;
        this.appType = AppType.ADVERTISER;
        this.appId = advertiserId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
        this.appType = AppType.PUBLISHER;
        this.appId = publisherId;
    }

    /**
     * This should be called when a reward has been successfully earned.
     *
     * @param reward    reward
     * @param timestamp event date / time
     */
    public void addAdvertiserRewardEarn(Reward reward, long timestamp) {
        // The reward's app id goes in the userId slot and advertiserId in the appId slot. Points
        // go in the googlePlaySpecificLevel slot, and the caller's timestamp fills the campaignId
        // slot.
        addEvent(EventType.CLIENT_EARN.toString(), EventsGroup.REWARD, reward.getAppId(), advertiserId, 0, reward.getBee7Points(), "", 0, "", timestamp, "", "", -1, -1, -1, -1, "", "");
    }

    /**
     * This should be called when an attempt to earn a reward failed for some reason.
     *
     * @param reward       reward
     * @param errorMessage error message
     * @param timestamp    event date / time
     */
    public void addAdvertiserRewardEarnFail(Reward reward, String errorMessage, long timestamp) {
        addEvent(EventType.CLIENT_EARN_FAILED.toString(), EventsGroup.REWARD, reward.getAppId(), advertiserId, 0, reward.getBee7Points(), errorMessage, 0, "", timestamp, "", "", -1, -1, -1, -1, "", "");
    }

    public void addAdvertiserAppSession(String appId, long appVersion, long sessionDuration) {
        addEvent(EventType.CLIENT_ADVERTISER_SESSION.toString(), EventsGroup.ADVERTISER_SESSION, appId, advertiserId, sessionDuration, 0, "", appVersion, "", 0, "", "", -1, -1, -1, -1, "", "");
    }

    // Publisher SDK

    public void addPublisherRewardClaimed(Reward reward, boolean claimSucceeded) {
        // The success flag travels as the text "true" or "false" in the error slot. The hidden
        // flag goes as 1 or 0 in the installDate slot, and the campaign id in the campaignId slot.
        addEvent(EventType.CLIENT_CLAIM.toString(), EventsGroup.REWARD, publisherId, reward.getAppId(), 0, reward.getBee7Points(), String.valueOf(claimSucceeded), reward.isHidden() ? 1 : 0, "", reward.getCampaignId(), "", "", -1, -1, -1, -1, "", "");
    }

    public void addPublisherRewardClaimedFail(Reward reward, String errorMessage) {
        // Reward may be null here; the app id then falls back to "", and points and campaign id
        // fall back to 0, so a failed claim is still recorded.
        addEvent(EventType.CLIENT_CLAIM_FAILED.toString(), EventsGroup.REWARD, publisherId, reward != null ? reward.getAppId() : "", 0, reward != null ? reward.getBee7Points() : 0, errorMessage, 0, "", reward != null ? reward.getCampaignId() : 0, "", "", -1, -1, -1, -1, "", "");
    }

    public void addPublisherImpression(String appId, long campaignId, long offerType, String offerState, long points, String vendorProvided) {
        // Slots are reused: offerType fills duration, vendorProvided fills error, campaignId fills
        // installDate and points fills the campaignId slot.
        addEvent(EventType.IMPRESSION.toString(), EventsGroup.OFFERING, publisherId, appId, offerType, 0, vendorProvided, campaignId, offerState, points, "", "", -1, -1, -1, -1, "", "");
    }

    public void addPublisherImpression(String appId, int latitude, int longitude, long timestamp, String source, long campaign, String sourceOther, int offerTypes, int offerStates, double offerCPA, double offerCPC, String offeringSource, String customId) {
        // offerCPA and offerCPC are sent as text in the latitude and longitude slots. The integer
        // latitude and longitude go into the timestamp and offerPoints slots, and timestamp fills
        // duration.
        addEvent(EventType.IMPRESSION.toString(), EventsGroup.OFFERING, publisherId, appId, timestamp, 0, sourceOther, 0, source, campaign, String.valueOf(offerCPA), String.valueOf(offerCPC), offerTypes, offerStates, latitude, longitude, offeringSource, customId);
    }

    public void addVideoWatchedEvent(String appId, int googlePlaySpecificLevel, long timestamp, String installer, String offerState, long campaignId) {
        // googlePlaySpecificLevel goes in the installDate slot and installer in the last (external
        // id) slot; the other video events below use the same installer placement.
        addEvent(EventType.VIDEO_PREQUALIFICATION_WATCHED.toString(), EventsGroup.VIDEO_PREQUALIFICATION, publisherId, appId, timestamp, 0, "", googlePlaySpecificLevel, offerState, campaignId, "", "", -1, -1, -1, -1, "", installer);
    }

    public void addVideoStartEvent(String appId, String installer, String offerState, long campaignId) {
        addEvent(EventType.VIDEO_PREQUALIFICATION_START.toString(), EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, appId, 0, 0, "", 0, offerState, campaignId, "", "", -1, -1, -1, -1, "", installer);
    }

    public void addVideoFailedEvent(String appId, String error, String installer, boolean internetAvailable, String offerState, long campaignId) {
        // Internet availability is encoded as 1 or 0 in the googlePlaySpecificLevel slot, and the
        // error text in the error slot.
        addEvent(EventType.VIDEO_PREQUALIFICATION_FAILED.toString(), EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, appId, 0, internetAvailable ? 1 : 0, error, 0, offerState, campaignId, "", "", -1, -1, -1, -1, "", installer);
    }

    public void addVideoMuteEvent(String appId, boolean mute, String installer, String offerState, long campaignId) {
        // The mute state is encoded as 1 or 0 in the installDate slot.
        addEvent(EventType.VIDEO_PREQUALIFICATION_MUTE.toString(), EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, appId, 0, 0, "", mute ? 1 : 0, offerState, campaignId, "", "", -1, -1, -1, -1, "", installer);
    }

    public void addVideoFullscreenEvent(String appId, String installer, String offerState, long campaignId) {
        addEvent(EventType.VIDEO_PREQUALIFICATION_FULLSCREEN.toString(), EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, appId, 0, 0, "", 0, offerState, campaignId, "", "", -1, -1, -1, -1, "", installer);
    }

    public void addVideoReplayEvent(String appId, String installer, String offerState, long campaignId) {
        addEvent(EventType.VIDEO_PREQUALIFICATION_REPLAY.toString(), EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, appId, 0, 0, "", 0, offerState, campaignId, "", "", -1, -1, -1, -1, "", installer);
    }

    public void addVideoPausedEvent(String appId, String installer, String offerState, long campaignId, int playbackDurationMillis) {
        // The playback position in milliseconds is carried in the installDate slot.
        addEvent(EventType.VIDEO_PREQUALIFICATION_PAUSED.toString(), EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, appId, 0, 0, "", playbackDurationMillis, offerState, campaignId, "", "", -1, -1, -1, -1, "", installer);
    }

    public void addVideoClosedEvent(String appId, String installer, String offerState, long campaignId) {
        addEvent(EventType.VIDEO_PREQUALIFICATION_CLOSED.toString(), EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, appId, 0, 0, "", 0, offerState, campaignId, "", "", -1, -1, -1, -1, "", installer);
    }

    public void addPublisherGWImpression(String appId, String campaignId) {
        // The string campaign id is sent in the external id slot, because the campaignId slot only
        // takes a long.
        addEvent(EventType.IMPRESSION_GW.toString(), EventsGroup.OFFERING_EXTRAS_1, publisherId, appId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", campaignId);
    }

    public void addPublisherGWCloseImpression(String campaignId) {
        // advertiserId fills the appId slot; it is null unless setAdvertiserId has run.
        addEvent(EventType.IMPRESSION_GW_CLOSE.toString(), EventsGroup.OFFERING_EXTRAS_2, publisherId, advertiserId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", campaignId);
    }

    public void addPublisherGWButtonImpression(String campaignId) {
        addEvent(EventType.IMPRESSION_GW_BUTTON.toString(), EventsGroup.OFFERING_EXTRAS_2, publisherId, advertiserId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", campaignId);
    }

    public void addPublisherAppImpression() {
        addEvent(EventType.IMPRESSION_APP.toString(), EventsGroup.OFFERING_EXTRAS_2, publisherId, advertiserId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", "");
    }

    public void addPublisherGWOpen(String appId, String campaignId) {
        addEvent(EventType.OPEN.toString(), EventsGroup.OFFERING_EXTRAS_2, publisherId, appId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", campaignId);
    }

    public void addPublisherGWOpenFromHtml(String appId, String campaignId) {
        // Differs from addPublisherGWOpen only by a duration of 1 instead of 0, which marks an
        // open triggered from HTML.
        addEvent(EventType.OPEN.toString(), EventsGroup.OFFERING_EXTRAS_2, publisherId, appId, 1, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", campaignId);
    }

    public void addPublisherServiceCreateFail(String errorMessage) {
        addEvent(EventType.CLIENT_SERVICE_CREATE_FAILED.toString(), EventsGroup.CLIENT_SERVICE, publisherId, "", 0, 0, errorMessage, 0, "", 0, "", "", -1, -1, -1, -1, "", "");
    }

    public void addPublisherServiceFail(String errorMessage) {
        addEvent(EventType.CLIENT_SERVICE_FAILED.toString(), EventsGroup.CLIENT_SERVICE, publisherId, "", 0, 0, errorMessage, 0, "", 0, "", "", -1, -1, -1, -1, "", "");
    }

    public void addPublisherClickUrlFail(String appId, String campaignId, long timestamp, String errorMessage, int statusCodeCode, String responseLocationHeader, String userAgent, String source) {
        // The HTTP status code goes in the googlePlaySpecificLevel slot, the campaign id in
        // offerState, and the timestamp in campaignId. The location header and user agent go in
        // the latitude and longitude slots.
        addEvent(EventType.CLICK_URL_FAILED.toString(), EventsGroup.CLICK_URL, publisherId, appId, 0, statusCodeCode, errorMessage, 0, campaignId, timestamp, responseLocationHeader, userAgent, -1, -1, -1, -1, "", source);
    }

    public void addPublisherAppSession(long appId, long appVersion, int externalId) {
        // appVersion fills duration, externalId is sent as text in the error slot, and the numeric
        // appId fills installDate.
        addEvent(EventType.CLIENT_PUBLISHER_SESSION.toString(), EventsGroup.PUBLISHER_SESSION, publisherId, "", appVersion, 0, String.valueOf(externalId), appId, "", 0, "", "", -1, -1, -1, -1, "", "");
    }

    public void addPublisherAdvertiserAppSession(String appId, long appVersion, long sessionDuration) {
        addEvent(EventType.CLIENT_ADVERTISER_SESSION.toString(), EventsGroup.PUBLISHER_SESSION, publisherId, appId, sessionDuration, 0, "", appVersion, "", 0, "", "", -1, -1, -1, -1, "", "");
    }

    public void addBannerNotificationEvent(int action, int appId, int appVersion) {
        // The action code goes in googlePlaySpecificLevel, appId as text in error, and appVersion
        // in installDate.
        addEvent(EventType.BANNER_NOTIFICATION_ACTION.toString(), EventsGroup.BANNER_NOTIFICATION, publisherId, "", 0, action, String.valueOf(appId), appVersion, "", 0, "", "", -1, -1, -1, -1, "", "");
    }

    public void addVideoAdUnitLoadRequest(String source) {
        // Video ad unit events pass 0 rather than the usual -1 for the four integer offer slots.
        addEvent(EventType.VIDEO_AD_LOAD_REQUESTED.toString(), EventsGroup.VIDEO_AD_UNIT, publisherId, "", 0, 0, "", 0, "", 0, "", "", 0, 0, 0, 0, "", source);
    }

    public void addVideoAdUnitViewCompleted(String appId, String installer, String offerState, long campaignId) {
        addEvent(EventType.VIDEO_AD_VIEW_COMPLETED.toString(), EventsGroup.VIDEO_AD_UNIT, publisherId, appId, 0, 0, "", 0, offerState, campaignId, "", "", 0, 0, 0, 0, "", installer);
    }

    public void addVideoAdUnitPartViewCompleted(String appId, String installer, int googlePlaySpecificLevel, String offerState, long campaignId) {
        addEvent(EventType.VIDEO_AD_PART_VIEW_COMPLETED.toString(), EventsGroup.VIDEO_AD_UNIT, publisherId, appId, 0, googlePlaySpecificLevel, "", 0, offerState, campaignId, "", "", 0, 0, 0, 0, "", installer);
    }

    public void addPublisherExternalImpression(String adspot, int expirationTimestamp, int points, int totalPoints, int campaign, String customId) {
        // totalPoints, campaign, expirationTimestamp and points fill the offerTypes, offerStates,
        // timestamp and offerPoints slots, and adspot goes in the error slot.
        addEvent(EventType.IMPRESSION_EXTERNAL.toString(), EventsGroup.OFFERING, publisherId, "", 0, 0, adspot, 0, "", 0, "", "", totalPoints, campaign, expirationTimestamp, points, "", customId);
    }

    public void addPublisherExternalClick(String adspot, int expirationTimestamp, int points, int totalPoints, int campaign, String customId) {
        addEvent(EventType.CLICK_EXTERNAL.toString(), EventsGroup.OFFERING, publisherId, "", 0, 0, adspot, 0, "", 0, "", "", totalPoints, campaign, expirationTimestamp, points, "", customId);
    }

    /**
     * Returns silently when events are disabled, and only logs when the group is not active, so
     * callers cannot tell whether an event was stored. Any exception while building or storing the
     * event is caught and logged, so recording never throws.
     */
    private void addEvent(String type, EventsGroup group, String userId, String appId, long duration, int googlePlaySpecificLevel, String error, long installDate, String offerState, long campaignId, String latitude, String longitude, int offerTypes, int offerStates, int timestamp, int offerPoints, String installer, String offerProvidedExternalId) {
        if (!eventsEnabled) {
            return;
        }
        if (activeGroupIds == null || !activeGroupIds.contains(group)) {
            Logger.debug(TAG, "Skipping non active event: " + group + ", " + type);
        } else {
            // Connection type: 0 when offline, 1 when online on a non-broadband network, 2 on
            // broadband.
            int connType = 0;
            if (Utils.isOnline(context)) {
                connType = Utils.isBroadbandNetwork(context) ? 2 : 1;
            }
            // The PT value is read from the publisher preferences unless the role is ADVERTISER,
            // and is looked up by this event's type name.
            try {
                // add to track event queue
                addEvent(new TrackingEvent(connType, rooted, System.currentTimeMillis(), group.toString(), type, backendCommunication.getPlatform(), advertisingId,
                        userId, appId, latitude, installer, reportingId, this.appId, appVersion, sdkVersion, Build.VERSION.RELEASE, Build.MODEL, String.valueOf(googlePlaySpecificLevel), error, installDate, duration, longitude, offerState, campaignId, offerTypes, offerStates, timestamp, offerPoints, offerProvidedExternalId, getPT(context, appType != AppType.ADVERTISER, type)));
            } catch (Exception e) {
                Logger.debug(TAG, "Failed to add event: " + e.getMessage());
            }
        }
    }

    /**
     * Stores one event inside a database transaction; the log line runs only after
     * executeInTransaction returns.
     */
    private void addEvent(final TrackingEvent te) {
        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                database.getTrackingEventTable().add(db, te);
                return null;
            }
        });
        Logger.debug(TAG, "Added event {0}", te);
    }

    /**
     * Returns true only when a batch was uploaded and more events remain, so a caller can loop
     * until it gets false. Loading eventsBatchSize + 1 rows lets sendEvents tell that more remain
     * without a second query.
     */
    public boolean sendEventsToBackend(boolean forceSend) {
        final List<TrackingEvent> events = database.executeInTransaction(new DatabaseExecuteCallback<List<TrackingEvent>>() {
            @Override
            public List<TrackingEvent> doInDatabase(SQLiteDatabase db) {
                return database.getTrackingEventTable().loadAll(db, eventsBatchSize + 1);
            }
        });
        // A null result from the transaction is treated as nothing to send.
        if (events == null) {
            return false;
        }
        long interval = eventsIntervalSeconds * 1000;
        // With the dev backend enabled the interval is fixed at one minute, whatever the
        // configured seconds.
        if (Utils.isDevBackendEnabled(context)) {
            interval = 60000; // 1 minute
        }
        long timestamp = stateStore.loadTrackingEventsSendTimestamp();
        // Sends when a full batch is stored or the interval since the last successful send has
        // passed. Example: batch size 100 and interval 300 s; with 40 events and the last send 299
        // 000 ms ago, nothing is sent. With 101 events loaded, it sends at once.
        boolean send = events.size() >= eventsBatchSize || timestamp + interval <= System.currentTimeMillis();
        // forceSend skips the size and time check, but an empty table still sends nothing in
        // sendEvents.
        if (!send && !forceSend) {
            return false;
        }
        return sendEvents(events);
    }

    /**
     * Uploads at most eventsBatchSize events and deletes them only after the upload call returns
     * without an exception. On failure the rows stay stored for the next attempt and false is
     * returned.
     */
    private boolean sendEvents(final List<TrackingEvent> events) {
        Logger.debug(TAG, "Sending events to backend...");

        if (events.size() == 0) {
            Logger.debug(TAG, "Not sending events; no new events");
            return false;
        }

        // A subList view of the loaded list. Example: 101 loaded with batch size 100 sends the
        // first 100 and leaves the 101st for later.
        final List<TrackingEvent> eventsBatch = events.size() > eventsBatchSize ? events.subList(0, eventsBatchSize) : events;

        if (Logger.isDebugLevel()) {
            Logger.debug(TAG, "* Got {0} new events", eventsBatch.size());
            for (TrackingEvent te : eventsBatch) {
                Logger.debug(TAG, "* {0}", te);
            }
        }
        try {
            backendCommunication.sendTrackingEvents(eventsBatch, advertisingId, appType.toString(), false, Utils.getStoreId(context));
            // Deleting the sent rows and saving the send time happen in one transaction, so the
            // interval restarts only after a successful upload.
            boolean moreEvents = database.executeInTransaction(new DatabaseExecuteCallback<Boolean>() {
                @Override
                public Boolean doInDatabase(SQLiteDatabase db) {
                    database.getTrackingEventTable().deleteEvents(db, eventsBatch);
                    stateStore.saveTrackingEventsSendTimestamp(System.currentTimeMillis());
                    // True only when the extra row loaded by sendEventsToBackend exists, meaning
                    // at least one event is still waiting.
                    return events.size() > eventsBatch.size();
                }
            });
            Logger.debug(TAG, "* New events deleted");
            Logger.debug(TAG, "Events sent successfully");
            return moreEvents;
        } catch (Exception e) {
            Logger.debug(TAG, e, "Did not send events to backend");
            return false;
        }
    }

    /**
     * Saves the PT JSON for one role. Null is stored as "", which getPT treats the same as no
     * value; commit writes synchronously.
     */
    public static void storePT(Context context, String pt, boolean publisher) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_EVENT_CONF + (publisher ? "_PUB" : "_ADV"), Utils.getMultiProcessPrefMode());
        prefs.edit().putString(PREF_EVENT_PT_KEY, pt == null ? "" : pt).commit();
    }

    /**
     * Always reads the publisher ("_PUB") preferences.
     */
    public static String getPT(Context context, String type) {
        return getPT(context, true, type);
    }

    /**
     * Expects a JSON object keyed by event type name and returns that type's string. A missing
     * key, an empty or absent preference, or malformed JSON all yield "".
     */
    public static String getPT(Context context, boolean publisher, String type) {
        String json = context.getSharedPreferences(PREF_EVENT_CONF + (publisher ? "_PUB" : "_ADV"), Utils.getMultiProcessPrefMode()).getString(PREF_EVENT_PT_KEY, "");
        if (Utils.hasText(json)) {
            try {
                JSONObject jsobj = new JSONObject(json);
                return jsobj.optString(type, "");
            } catch (JSONException e) {
                return "";
            }
        }
        return "";
    }
}
