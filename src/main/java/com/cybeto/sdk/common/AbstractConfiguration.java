/*
 * Turns a configuration JSON object into read-only fields and also records the time it was
 * fetched. Subclasses pass their JSON and fetch time to this constructor and read the values back
 * through the getters. The keys enabled, lastResponseTs and refreshInterval are required. Every
 * other key falls back to a default. Active event groups are read only when the configuration is
 * enabled; a disabled one keeps the server's disabled reason instead. A static helper rewrites
 * icon URLs in a caller's map between primary and fallback hosts, in place.
 */
package com.cybeto.sdk.common;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractConfiguration {

    private final static String KEY_ENABLED = "enabled";

    private final static String KEY_CONFIG_TIMESTAMP = "lastResponseTs";

    private final static String KEY_REFRESH_INTERVAL = "refreshInterval";
    private final static String KEY_REFRESH_INTERVAL_DAYS = "refreshIntervalOverrideDays";

    private final static String KEY_EVENTS_INTERVAL_SECONDS = "eventsIntervalSeconds";
    private final static String KEY_EVENTS_ENABLED = "eventsEnabled";
    private final static String KEY_ACTIVE_EVENT_GROUPS = "activeEventGroups";
    private final static String KEY_EVENTS_BATCH_SIZE = "eventsBatchSize";
    private final static String KEY_DEFAULT_HTTP_RETRY_INTERVAL_SECONDS = "defaultHttpRetryIntervalSecs";
    private static final String KEY_DISABLED_REASON = "disabledReason";

    private final static String KEY_REPORTING_ID = "reportingId";
    private static final String KEY_PASS_THROUGH = "passThrough";
    private static final String KEY_EVENTS_URL = "eventsBaseUrl";
    private static final String KEY_LIB_VERSION = "bee7LibVersion";

    /**
     * Supplied by the caller rather than read from the JSON, so it is independent of
     * configurationTimestamp, which comes from lastResponseTs.
     */
    private final long fetchTimestamp;

    private final boolean enabled;

    private final long configurationTimestamp;

    private final int refreshIntervalSeconds;
    private final int refreshIntervalDays;

    private final int eventsIntervalSeconds;
    private final boolean eventsEnabled;
    private final Set<EventsGroup> activeEventGroups;
    private final int eventsBatchSize;
    private final String reportingId;

    private final int defaultHttpRetryIntervalSecs;

    private final String disabledReason;

    private final String passThrough;

    private final String eventsBaseUrl;
    private final String libVersion;

    /**
     * Throws JSONException when enabled, lastResponseTs or refreshInterval is missing or has the
     * wrong type. Missing optional keys take these defaults: override days 0, events interval 60,
     * events disabled, batch size 100, retry interval 86400 seconds (24 hours), and empty strings
     * for the text values.
     */
    public AbstractConfiguration(JSONObject object, long fetchTimestamp) throws JSONException {
        this.fetchTimestamp = fetchTimestamp;

        this.enabled = object.getBoolean(KEY_ENABLED);
        this.configurationTimestamp = object.getLong(KEY_CONFIG_TIMESTAMP);

        this.refreshIntervalSeconds = object.getInt(KEY_REFRESH_INTERVAL);
        this.refreshIntervalDays = object.optInt(KEY_REFRESH_INTERVAL_DAYS, 0);

        this.eventsIntervalSeconds = object.optInt(KEY_EVENTS_INTERVAL_SECONDS, 60);
        this.eventsEnabled = object.optBoolean(KEY_EVENTS_ENABLED, false);
        this.eventsBatchSize = object.optInt(KEY_EVENTS_BATCH_SIZE, 100);

        this.defaultHttpRetryIntervalSecs = object.optInt(KEY_DEFAULT_HTTP_RETRY_INTERVAL_SECONDS, 86400);

        this.eventsBaseUrl = object.optString(KEY_EVENTS_URL, "");
        this.libVersion = object.optString(KEY_LIB_VERSION, "");

        // Groups are gathered in a list and then copied into a HashSet, so repeated names in the
        // JSON array collapse to one entry. A disabled configuration always ends with an empty
        // set.
        Collection<EventsGroup> groups = new ArrayList<EventsGroup>(1);
        if (enabled) {
            // A null or empty result leaves the group set empty rather than failing.
            List<String> strings = Utils.convertToStrings(object, KEY_ACTIVE_EVENT_GROUPS);
            if (strings != null && !strings.isEmpty()) {
                for (String s : strings) {
                    try {
                        // valueOf is case-sensitive and throws for any name that is not an
                        // EventsGroup constant. Such names are logged and skipped, so one unknown
                        // group does not reject the whole configuration; ["REWARD", "FOO"] yields
                        // {REWARD}.
                        groups.add(EventsGroup.valueOf(s));
                    } catch (Exception e) {
                        Logger.debug("AbstractConfiguration",
                                "Failed to parse event group:" + s);
                    }
                }
            }
            // The disabled reason is read only when enabled is false, so an enabled configuration
            // always reports an empty reason.
            disabledReason = "";
        } else {
            disabledReason = object.optString(KEY_DISABLED_REASON, "");
        }
        this.activeEventGroups = new HashSet<AbstractConfiguration.EventsGroup>(groups);
        this.reportingId = object.optString(KEY_REPORTING_ID, "");

        // Only a JSON object value is kept, and it is serialized back to text. An absent key, or a
        // value that is a string, number or array (for which optJSONObject gives null), yields an
        // empty string.
        if (object.has(KEY_PASS_THROUGH)) {
            JSONObject passThroughObject = object.optJSONObject(KEY_PASS_THROUGH);
            if (passThroughObject != null) {
                passThrough = passThroughObject.toString();
            } else {
                passThrough = "";
            }
        } else {
            passThrough = "";
        }

    }

    public long getFetchTimestamp() {
        return fetchTimestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getConfigurationTimestamp() {
        return configurationTimestamp;
    }

    public int getRefreshIntervalSeconds() {
        return refreshIntervalSeconds;
    }

    public int getRefreshIntervalDays() {
        return refreshIntervalDays;
    }

    public int getEventsIntervalSeconds() {
        return eventsIntervalSeconds;
    }

    public boolean isEventsEnabled() {
        return eventsEnabled;
    }

    /**
     * Returns the set built in the constructor itself, not a copy.
     */
    public Set<EventsGroup> getActiveEventGroups() {
        return activeEventGroups;
    }

    public int getEventsBatchSize() {
        return eventsBatchSize;
    }

    public String getReportingId() {
        return reportingId;
    }

    public int getDefaultHttpRetryIntervalSecs() {
        return defaultHttpRetryIntervalSecs;
    }

    public String getDisabledReason() {
        return disabledReason;
    }

    public String getPassThrough() {
        return passThrough;
    }

    public String getEventsBaseUrl() {
        return eventsBaseUrl;
    }

    public String getLibVersion() {
        return libVersion;
    }

    /**
     * Constant names must match the strings in the activeEventGroups array exactly, since the
     * constructor parses them with valueOf.
     */
    public enum EventsGroup {
        REWARD,
        CLIENT_SERVICE,
        OFFERING,
        CLICK_URL,
        GMS,
        PUBLISHER_SESSION,
        ADVERTISER_SESSION,
        VIDEO_PREQUALIFICATION,
        VIDEO_PREQUALIFICATION_EXTRAS,
        BANNER_NOTIFICATION,
        OFFERING_EXTRAS_1,
        OFFERING_EXTRAS_2,
        REENGAGEMENT,
        REENGAGEMENT_EXTRAS,
        VIDEO_AD_UNIT;
    }

    public enum RewardStrategy {

        /** Rewarding is done synchronously locally */
        LOCAL_SYNC,

        /** Rewarding is done asynchronously locally */
        LOCAL_ASYNC,

        /** Rewarding is done asynchronously at the server */
        SERVER_ASYNC,

        /** Rewarding is done locally when we detect click */
        LOCAL_REWARDING_CLICK,

        LOCAL_REWARDING_CLICK_SVC;

    }

    protected static final String HOST_ICON_URL_CDN = "https://cdn.adsdk.example";

    protected static final String HOST_ICON_URL_CDN_FALLBACK = "http://cdn.adsdk.example";

    protected static final String HOST_ICON_URL_STORAGE = "https://storage.googleapis.com";

    protected static final String HOST_ICON_URL_STORAGE_FALLBACK = "http://stg-proxy.adsdk.example";

    /**
     * Does nothing for a null map. With useFallback true, https storage and https CDN prefixes are
     * swapped for their fallback hosts. With false, only the storage fallback prefix is swapped
     * back to the storage host; a CDN fallback URL is left as it is. Everything after the prefix
     * is kept, so the storage host followed by /b/i.png becomes the storage fallback host followed
     * by /b/i.png.
     */
    public static void correctIconsHostUrl(Map<String, URL> icons, boolean useFallback)
            throws MalformedURLException {
        if (icons == null) {
            return;
        }
        // Only the values of existing keys are replaced, so the key set does not change while it
        // is being iterated.
        for (String key : icons.keySet()) {
            URL url = icons.get(key);
            String urlAsString = url.toString();

            boolean updated = false;

            // The checks are exclusive, so each URL is rewritten at most once per call.
            if (urlAsString.startsWith(HOST_ICON_URL_STORAGE)) {
                if (useFallback) {
                    urlAsString = HOST_ICON_URL_STORAGE_FALLBACK
                            + urlAsString.substring(HOST_ICON_URL_STORAGE.length());
                    updated = true;
                }
            } else if (urlAsString.startsWith(HOST_ICON_URL_STORAGE_FALLBACK)) {
                if (!useFallback) {
                    urlAsString = HOST_ICON_URL_STORAGE
                            + urlAsString.substring(HOST_ICON_URL_STORAGE_FALLBACK.length());
                    updated = true;
                }

            } else if (urlAsString.startsWith(HOST_ICON_URL_CDN)) {
                if (useFallback) {
                    urlAsString = HOST_ICON_URL_CDN_FALLBACK
                            + urlAsString.substring(HOST_ICON_URL_CDN.length());
                    updated = true;
                }
            }

            // A new URL is built only for changed entries. If its constructor throws
            // MalformedURLException, entries rewritten earlier in the loop stay rewritten.
            if (updated) {
                icons.put(key, new URL(urlAsString));
            }
        }
    }

}
