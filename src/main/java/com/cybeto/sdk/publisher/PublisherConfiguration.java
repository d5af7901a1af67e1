/*
 * Parses one configuration object from the backend in its constructor into final fields and nested
 * value classes, which getters then read with nothing parsed later. Most keys are optional and
 * fall back to fixed defaults through opt calls. Some input aborts the whole parse: an advertiser
 * without an id, a malformed click or icon URL, a unit entry that is not an object, or a strategy,
 * query field or monitor state name that matches no enum constant. Ad units are kept in JSON key
 * order, and their config class is chosen by unit id. Each Advertiser creates its AppOffer at the
 * end of its own constructor, so offers exist as soon as the configuration does.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The publisher's configuration as the backend's devices endpoint returns it: the reward rules,
 * the advertisers and the ad units ("adUnits": unit id to its "config" and "offers").
 */
public class PublisherConfiguration extends AbstractConfiguration {

    /**
     * The object passed in itself, not a copy, kept so the configuration can be saved again as it
     * was received.
     */
    private final JSONObject configJOr;
    private final float exchangeRate;
    private final int maxPointsPerReward;
    private final int rewardingSvcTimeout;
    private final boolean allowApkMarketUri;
    private final boolean clickResolveEnabled;
    private final boolean extCrossPromoEnabled;
    /**
     * Filled only in the constructor; a set, so a name repeated in the JSON counts once.
     */
    private final Set<RewardStrategy> rewardStrategies = new HashSet<RewardStrategy>();
    /**
     * Ids of advertisers left out of offer lists, built as a set so each check is a hash lookup
     * and duplicates collapse.
     */
    private final Set<String> disabledAdvertisers;
    /**
     * Empty rather than null when the JSON has no such array, as is the expired list below, so
     * callers can loop without a check.
     */
    private final List<Advertiser> installedAdvertisers;
    private final List<Advertiser> expiredAdvertisers;
    /**
     * LinkedHashMap keeps units in insertion order, which is the order the source object's keys
     * are iterated in.
     */
    private final Map<String, AdUnitConfig> adUnitsConfig = new LinkedHashMap<String, AdUnitConfig>();
    /**
     * This field and the four below are null when their key is missing or not an object, rather
     * than holding defaults, so each getter's result needs a null check.
     */
    private final AdvertisersQuery advertisersQuery;
    private final AppMetricsConfig appMetricsConfig;
    private final ReengageConfig reengageConfig;
    private final NotificationAssets notificationAssets;
    private final BannerNotificationConfig bannerNotificationConfig;

    public PublisherConfiguration(Context context, JSONObject object, long fetchTimestamp) throws JSONException {
        super(object, fetchTimestamp);
        this.configJOr = object;
        // optDouble returns 1.0 both when the key is missing and when the value is not a number;
        // the rate multiplies a video reward in points, rounded up, e.g. 15 points at 0.5 give 8.
        this.exchangeRate = (float) object.optDouble("exchangeRate", 1.0);
        // These integers default to 0, and the three flags below to false, when their keys are
        // absent.
        this.maxPointsPerReward = object.optInt("maxPointsPerReward", 0);
        this.rewardingSvcTimeout = object.optInt("rewardingSvcTimeout", 0);
        this.allowApkMarketUri = object.optBoolean("allowApkMarketUri", false);
        this.clickResolveEnabled = object.optBoolean("clickResolveEnabled", false);
        this.extCrossPromoEnabled = object.optBoolean("extCrossPromoEnabled", false);
        // Names must match RewardStrategy constants exactly; an unknown one throws
        // IllegalArgumentException from valueOf, which is not a JSONException and propagates
        // unchecked.
        for (String strategy : Utils.convertToStrings(object, "rewardStrategies")) {
            rewardStrategies.add(RewardStrategy.valueOf(strategy));
        }
        // A missing array gives an empty set.
        this.disabledAdvertisers = new HashSet<String>(Utils.convertToStrings(object, "disabledAdvertisers"));
        this.installedAdvertisers = parseAdvertisers(object.optJSONArray("installedAdvertisers"));
        this.expiredAdvertisers = parseAdvertisers(object.optJSONArray("expiredAdvertisers"));
        JSONObject units = object.optJSONObject("adUnits");
        // Without an adUnits object the map stays empty: getAdUnitsConfig is never null, but a
        // lookup in it can be.
        if (units != null) {
            for (Iterator<String> keys = units.keys(); keys.hasNext();) {
                String key = keys.next();
                // The key is passed on because it picks the unit's config class; getJSONObject
                // throws if a unit's value is not an object, failing the whole configuration.
                adUnitsConfig.put(key, new AdUnitConfig(key, units.getJSONObject(key)));
            }
        }
        JSONObject query = object.optJSONObject("advertisersQuery");
        this.advertisersQuery = query != null ? new AdvertisersQuery(query) : null;
        JSONObject metrics = object.optJSONObject("appMetrics");
        this.appMetricsConfig = metrics != null ? new AppMetricsConfig(metrics) : null;
        JSONObject reengage = object.optJSONObject("reengageConfig");
        this.reengageConfig = reengage != null ? new ReengageConfig(reengage) : null;
        JSONObject assets = object.optJSONObject("notificationAssets");
        this.notificationAssets = assets != null ? new NotificationAssets(assets) : null;
        JSONObject banner = object.optJSONObject("bannerNotificationConfig");
        this.bannerNotificationConfig = banner != null ? new BannerNotificationConfig(banner) : null;
    }

    /**
     * A null array gives an empty list; the first element that is not a valid advertiser aborts
     * with JSONException, so no partial list is kept.
     */
    private static List<Advertiser> parseAdvertisers(JSONArray array) throws JSONException {
        List<Advertiser> advertisers = new ArrayList<Advertiser>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                advertisers.add(new Advertiser(array.getJSONObject(i)));
            }
        }
        return advertisers;
    }

    /**
     * The JSON the configuration was read from, saved again with the state.
     */
    public JSONObject getConfigJOr() {
        return configJOr;
    }

    public float getExchangeRate() {
        return exchangeRate;
    }

    public int getMaxPointsPerReward() {
        return maxPointsPerReward;
    }

    public int getRewardingSvcTimeout() {
        return rewardingSvcTimeout;
    }

    public boolean isAllowApkMarketUri() {
        return allowApkMarketUri;
    }

    public boolean isClickResolveEnabled() {
        return clickResolveEnabled;
    }

    public boolean isExtCrossPromoEnabled() {
        return extCrossPromoEnabled;
    }

    /**
     * Checks only the top-level set; each Advertiser keeps and checks its own.
     */
    public boolean isRewardStrategySupported(RewardStrategy strategy) {
        return rewardStrategies.contains(strategy);
    }

    /**
     * Returns the set held here, not a copy, so every caller shares it.
     */
    public Set<String> getDisabledAdvertisers() {
        return disabledAdvertisers;
    }

    public List<Advertiser> getInstalledAdvertisers() {
        return installedAdvertisers;
    }

    public List<Advertiser> getExpiredAdvertisers() {
        return expiredAdvertisers;
    }

    /**
     * The map held here, not a copy, iterated in the order the units were read.
     */
    public Map<String, AdUnitConfig> getAdUnitsConfig() {
        return adUnitsConfig;
    }

    public AdvertisersQuery getAdvertisersQuery() {
        return advertisersQuery;
    }

    public AppMetricsConfig getAppMetricsConfig() {
        return appMetricsConfig;
    }

    public ReengageConfig getReengageConfig() {
        return reengageConfig;
    }

    public NotificationAssets getNotificationAssets() {
        return notificationAssets;
    }

    public BannerNotificationConfig getBannerNotificationConfig() {
        return bannerNotificationConfig;
    }

    /**
     * An advertiser's app: what it pays, how its click is resolved and how it is shown.
     */
    public static class Advertiser {

        private final String id;
        private final long campaignId;
        private final String servingId;
        /**
         * Null when the entry has no click URL or only a blank one.
         */
        private final URL clickUrl;
        /**
         * Empty string rather than null when absent, as are servingId and description.
         */
        private final String customData;
        /**
         * Null when absent or blank; Uri.parse does not validate, so any other text becomes a Uri.
         */
        private final Uri startUri;
        private final int priority;
        private final String name;
        private final String shortName;
        private final String description;
        private final boolean pendingInstall;
        private final long clickRewardMinTime;
        private final long clickRewardMaxTime;
        private final int clickRewardMinValue;
        private final int clickRewardMaxValue;
        private final Set<RewardStrategy> rewardStrategies = new HashSet<RewardStrategy>();
        private final Assets assets;
        /**
         * The entry itself, not a copy, so later changes to that JSONObject show through getJson.
         */
        private final JSONObject json;
        private final AppOffer appOffer;

        public Advertiser(JSONObject object) throws JSONException {
            this.json = object;
            // Required: read with getString, so an entry without an id throws JSONException and
            // fails the configuration.
            this.id = object.getString("id");
            this.campaignId = object.optLong("campaignId", 0);
            this.servingId = object.optString("servingId", "");
            // optString with a null fallback yields null for a missing key, which hasText then
            // rejects along with blank text.
            String click = object.optString("clickUrl", null);
            try {
                this.clickUrl = Utils.hasText(click) ? new URL(click) : null;
            } catch (MalformedURLException e) {
                // A bad URL is rethrown as JSONException so it fails parsing like any other
                // malformed field; the original exception is not attached as cause.
                throw new JSONException("Bad click url " + click);
            }
            this.customData = object.optString("customData", "");
            String start = object.optString("startUri", null);
            this.startUri = Utils.hasText(start) ? Uri.parse(start) : null;
            this.priority = object.optInt("priority", 0);
            // name falls back to id, and shortName to the name just resolved, so an entry with
            // only an id uses the id for both.
            this.name = object.optString("name", id);
            this.shortName = object.optString("shortName", name);
            this.description = object.optString("description", "");
            // pendingInstall defaults to false, and the click reward times and values to 0.
            this.pendingInstall = object.optBoolean("pendingInstall", false);
            this.clickRewardMinTime = object.optLong("clickRewardMinTime", 0);
            this.clickRewardMaxTime = object.optLong("clickRewardMaxTime", 0);
            this.clickRewardMinValue = object.optInt("clickRewardMinValue", 0);
            this.clickRewardMaxValue = object.optInt("clickRewardMaxValue", 0);
            // Same exact-name rule as the top-level strategies: an unknown name throws
            // IllegalArgumentException.
            for (String strategy : Utils.convertToStrings(object, "rewardStrategies")) {
                rewardStrategies.add(RewardStrategy.valueOf(strategy));
            }
            // Built even when assets is absent, then with empty maps.
            this.assets = new Assets(object.optJSONObject("assets"));
            // Done last, so the AppOfferImpl receives an advertiser whose other fields are all
            // assigned; created any earlier, it would be handed a partly built object.
            this.appOffer = new AppOfferImpl(this);
        }

        public String getId() {
            return id;
        }

        public long getCampaignId() {
            return campaignId;
        }

        public String getServingId() {
            return servingId;
        }

        public URL getClickUrl() {
            return clickUrl;
        }

        public String getCustomData() {
            return customData;
        }

        public Uri getStartUri() {
            return startUri;
        }

        public int getPriority() {
            return priority;
        }

        public String getName() {
            return name;
        }

        public String getShortName() {
            return shortName;
        }

        public String getDescription() {
            return description;
        }

        public boolean isPendingInstall() {
            return pendingInstall;
        }

        public long getClickRewardMinTime() {
            return clickRewardMinTime;
        }

        public long getClickRewardMaxTime() {
            return clickRewardMaxTime;
        }

        public int getClickRewardMinValue() {
            return clickRewardMinValue;
        }

        public int getClickRewardMaxValue() {
            return clickRewardMaxValue;
        }

        public boolean isRewardStrategySupported(RewardStrategy strategy) {
            return rewardStrategies.contains(strategy);
        }

        public boolean isAnyRewardStrategySupported(List<RewardStrategy> strategies) {
            // Returns on the first strategy this advertiser has; an empty list gives false.
            for (RewardStrategy strategy : strategies) {
                if (rewardStrategies.contains(strategy)) {
                    return true;
                }
            }
            return false;
        }

        public Assets getAssets() {
            return assets;
        }

        /**
         * The advertiser's own entry, for the fields only its offer reads.
         */
        public JSONObject getJson() {
            return json;
        }

        public AppOffer getAppOffer() {
            return appOffer;
        }
    }

    /**
     * An advertiser's names, descriptions and icons ("icons": size to URL).
     */
    public static class Assets {

        private final Map<String, String> l10nNames;
        private final Map<String, String> l10nShortNames;
        private final Map<String, String> l10nDescriptions;
        /**
         * Icon size key to a parsed URL; every value has been checked as a URL at parse time.
         */
        private final Map<String, URL> sizeIconUrls;

        public Assets(JSONObject object) throws JSONException {
            // A missing object is replaced by an empty one, so each map below ends up empty rather
            // than null.
            JSONObject json = object != null ? object : new JSONObject();
            // Keys are kept as the JSON spells them; values are read as text.
            this.l10nNames = Utils.convertToStringMap(json.optJSONObject("names"));
            this.l10nShortNames = Utils.convertToStringMap(json.optJSONObject("shortNames"));
            this.l10nDescriptions = Utils.convertToStringMap(json.optJSONObject("descriptions"));
            try {
                this.sizeIconUrls = Utils.convertToUrlMap(json.optJSONObject("icons"));
            } catch (MalformedURLException e) {
                // Rethrown as JSONException carrying only the message, so one bad icon URL fails
                // the whole configuration.
                throw new JSONException("Bad icon url " + e.getMessage());
            }
        }

        public Map<String, String> getL10nNames() {
            return l10nNames;
        }

        public Map<String, String> getL10nShortNames() {
            return l10nShortNames;
        }

        public Map<String, String> getL10nDescriptions() {
            return l10nDescriptions;
        }

        public Map<String, URL> getSizeIconUrls() {
            return sizeIconUrls;
        }
    }

    /**
     * An ad unit: its offers and its own settings, a GameWallConfiguration for "GAMEWALL_AD",
     * else a VideoAdUnitConfig.
     */
    public static class AdUnitConfig {

        /**
         * Empty when the unit has no offers array.
         */
        private final List<Advertiser> offers;
        /**
         * Typed Object because it holds one of two unrelated classes; callers cast it by unit id,
         * and a cast to the other class throws ClassCastException.
         */
        private final Object config;

        public AdUnitConfig(String unitId, JSONObject object) throws JSONException {
            this.offers = parseAdvertisers(object.optJSONArray("offers"));
            JSONObject conf = object.optJSONObject("config");
            // A missing config is replaced by an empty object, so either config class gets its
            // defaults instead of a null.
            if (conf == null) {
                conf = new JSONObject();
            }
            // The id comparison is exact and case-sensitive; every other id, known or not, gets a
            // VideoAdUnitConfig.
            this.config = "GAMEWALL_AD".equals(unitId) ? new GameWallConfiguration(conf) : new VideoAdUnitConfig(conf);
        }

        public List<Advertiser> getOffers() {
            return offers;
        }

        public Object getConfig() {
            return config;
        }
    }

    /**
     * The rewarded video unit: daily caps, when its buttons show, and the download button's look.
     */
    public static class VideoAdUnitConfig {

        private final int dailyCap;
        private final int offerDailyCap;
        private final int downloadBtnSecs;
        private final int closeBtnSecs;
        private final float closeButtonAfterSecs;
        private final float closeButtonAfterSecsFactor;
        private final boolean muteOn;
        private final double ratingsMin;
        private final DownloadButtonUiParameters downloadButtonUiParameters;

        public VideoAdUnitConfig(JSONObject object) throws JSONException {
            // The caps and button seconds default to 0 when absent.
            this.dailyCap = object.optInt("dailyCap", 0);
            this.offerDailyCap = object.optInt("offerDailyCap", 0);
            this.downloadBtnSecs = object.optInt("downloadBtnSecs", 0);
            this.closeBtnSecs = object.optInt("closeBtnSecs", 0);
            // The two close button values default to 1, not 0, when absent, and are read as
            // double, then narrowed to float.
            this.closeButtonAfterSecs = (float) object.optDouble("closeButtonAfterSecs", 1);
            this.closeButtonAfterSecsFactor = (float) object.optDouble("closeButtonAfterSecsFactor", 1);
            this.muteOn = object.optBoolean("muteOn", false);
            // Defaults to 100.0 when absent.
            this.ratingsMin = object.optDouble("ratingsMin", 100.0);
            JSONObject button = object.optJSONObject("downloadButton");
            // Null without a downloadButton object, rather than a default set of parameters.
            this.downloadButtonUiParameters = button != null ? new DownloadButtonUiParameters(button) : null;
        }

        /**
         * Shows of the unit a day; 0 is no cap.
         */
        public int getDailyCap() {
            return dailyCap;
        }

        /**
         * Shows of one offer a day; 0 is no cap.
         */
        public int getOfferDailyCap() {
            return offerDailyCap;
        }

        public int getDownloadBtnSecs() {
            return downloadBtnSecs;
        }

        public int getCloseBtnSecs() {
            return closeBtnSecs;
        }

        public float getCloseButtonAfterSecs() {
            return closeButtonAfterSecs;
        }

        public float getCloseButtonAfterSecsFactor() {
            return closeButtonAfterSecsFactor;
        }

        public boolean isMuteOn() {
            return muteOn;
        }

        public double getRatingsMin() {
            return ratingsMin;
        }

        public DownloadButtonUiParameters getDownloadButtonUiParameters() {
            return downloadButtonUiParameters;
        }

        /**
         * Colours ("#rrggbb") and sizes (dp) of the download button.
         */
        public static class DownloadButtonUiParameters {

            private final int startColor;
            private final int endColor;
            private final int strokeColor;
            private final int overlayColor;
            private final float strokeWidth;
            private final float cornerRadius;

            public DownloadButtonUiParameters(JSONObject object) {
                // Color.parseColor turns #rrggbb text into an ARGB int with full alpha; a
                // malformed colour throws IllegalArgumentException, which no JSONException handler
                // catches.
                this.startColor = Color.parseColor(object.optString("startColor", "#2e7d32"));
                this.endColor = Color.parseColor(object.optString("endColor", "#1b5e20"));
                this.strokeColor = Color.parseColor(object.optString("strokeColor", "#ffffff"));
                this.overlayColor = Color.parseColor(object.optString("overlayColor", "#ffffff"));
                // Defaults of 1 for the stroke width and 4 for the corner radius apply when the
                // keys are absent.
                this.strokeWidth = (float) object.optDouble("strokeWidth", 1);
                this.cornerRadius = (float) object.optDouble("cornerRadius", 4);
            }

            public int getStartColor() {
                return startColor;
            }

            public int getEndColor() {
                return endColor;
            }

            public int getStrokeColor() {
                return strokeColor;
            }

            public int getOverlayColor() {
                return overlayColor;
            }

            public float getStrokeWidth() {
                return strokeWidth;
            }

            public float getCornerRadius() {
                return cornerRadius;
            }
        }
    }

    /**
     * Which installed advertisers the backend asks about, and what about them.
     */
    public static class AdvertisersQuery {

        public enum QueryAdvertiserFields {
            STATE, SESSIONS
        }

        private final boolean enabled;
        private final List<String> advertisers;
        /**
         * Filled in the constructor in the JSON's order; duplicates are kept, unlike the strategy
         * sets.
         */
        private final List<QueryAdvertiserFields> details = new ArrayList<QueryAdvertiserFields>();

        public AdvertisersQuery(JSONObject object) throws JSONException {
            // False when absent, and the lists below may still hold values then.
            this.enabled = object.optBoolean("enabled", false);
            // An absent advertisers array gives an empty list.
            this.advertisers = Utils.convertToStrings(object, "advertisers");
            for (String field : Utils.convertToStrings(object, "details")) {
                // Names must match the enum constants exactly; an unknown one throws
                // IllegalArgumentException.
                details.add(QueryAdvertiserFields.valueOf(field));
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public List<String> getAdvertisers() {
            return advertisers;
        }

        public List<QueryAdvertiserFields> getDetails() {
            return details;
        }
    }

    /**
     * Whether app usage metrics are collected.
     */
    public static class AppMetricsConfig {

        public enum MonitorState {
            DISABLED, CONTEXT_ENABLED
        }

        private final MonitorState monitorState;

        public AppMetricsConfig(JSONObject object) {
            // A missing monitorState gives DISABLED; text that matches no constant exactly, lower
            // case included, throws IllegalArgumentException and fails the whole configuration.
            this.monitorState = MonitorState.valueOf(object.optString("monitorState", MonitorState.DISABLED.toString()));
        }

        public MonitorState getMonitorState() {
            return monitorState;
        }
    }

    /**
     * The re-engage notifications: how many days of them, when the first comes (hours after the
     * session), the night hours that they skip (nightStartHour to nightEndHour), the hour they aim
     * at when the user's own sessions tell none (peekHour) and the least hours between two of a
     * day (peekHourInterval), the reward they announce (baseAmount, grown by adjustmentFactor each
     * day) and their texts ("l10Messages": "notification1".. to language to text, {0} the amount).
     */
    public static class ReengageConfig {

        private final boolean enabled;
        private final int notificationsLimitDays;
        private final int firstNotificationIntervalHours;
        private final int nightStartHour;
        private final int nightEndHour;
        private final int peekHour;
        private final int peekHourInterval;
        private final int baseAmount;
        private final double adjustmentFactor;
        /**
         * The outer key names a message as in the JSON, and the inner map holds its texts by key;
         * filled only in the constructor.
         */
        private final Map<String, Map<String, String>> l10Messages = new HashMap<String, Map<String, String>>();

        public ReengageConfig(JSONObject object) throws JSONException {
            // Every number defaults to 0, and enabled to false, when its key is absent.
            this.enabled = object.optBoolean("enabled", false);
            this.notificationsLimitDays = object.optInt("notificationsLimitDays", 0);
            this.firstNotificationIntervalHours = object.optInt("firstNotificationIntervalHours", 0);
            this.nightStartHour = object.optInt("nightStartHour", 0);
            this.nightEndHour = object.optInt("nightEndHour", 0);
            this.peekHour = object.optInt("peekHour", 0);
            this.peekHourInterval = object.optInt("peekHourInterval", 0);
            this.baseAmount = object.optInt("baseAmount", 0);
            this.adjustmentFactor = object.optDouble("adjustmentFactor", 0);
            JSONObject messages = object.optJSONObject("l10Messages");
            if (messages != null) {
                for (Iterator<String> keys = messages.keys(); keys.hasNext();) {
                    String key = keys.next();
                    // Each entry must be an object; getJSONObject throws JSONException otherwise,
                    // failing the configuration.
                    l10Messages.put(key, Utils.convertToStringMap(messages.getJSONObject(key)));
                }
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getNotificationsLimitDays() {
            return notificationsLimitDays;
        }

        public int getFirstNotificationIntervalHours() {
            return firstNotificationIntervalHours;
        }

        public int getNightStartHour() {
            return nightStartHour;
        }

        public int getNightEndHour() {
            return nightEndHour;
        }

        public int getPeekHour() {
            return peekHour;
        }

        public int getPeekHourInterval() {
            return peekHourInterval;
        }

        public int getBaseAmount() {
            return baseAmount;
        }

        public double getAdjustmentFactor() {
            return adjustmentFactor;
        }

        public Map<String, Map<String, String>> getL10Messages() {
            return l10Messages;
        }
    }

    /**
     * The app's resource names that notifications show: drawables "icon" and "smallIcon", raw
     * "sound" and color "color".
     */
    public static class NotificationAssets {

        private final String icon;
        private final String smallIcon;
        private final String sound;
        private final String color;

        public NotificationAssets(JSONObject object) {
            // Missing names become empty strings, never null, so callers test for emptiness.
            this.icon = object.optString("icon", "");
            this.smallIcon = object.optString("smallIcon", "");
            this.sound = object.optString("sound", "");
            this.color = object.optString("color", "");
        }

        public String getIcon() {
            return icon;
        }

        public String getSmallIcon() {
            return smallIcon;
        }

        public String getSound() {
            return sound;
        }

        public String getColor() {
            return color;
        }
    }

    /**
     * When the in-app banner notifications show: times in milliseconds, counts of app sessions
     * and of banners a session.
     */
    public static class BannerNotificationConfig {

        private final boolean enabled;
        private final long sessionTimeout;
        private final long gwSessionTimeout;
        private final int gwSessionReminderCount;
        private final int gwSessionReminderCountFirst;
        private final long notificationRepeatInterval;
        private final int bannersPerSession;

        public BannerNotificationConfig(JSONObject object) {
            // enabled defaults to false, and every time and count to 0, when its key is absent.
            this.enabled = object.optBoolean("enabled", false);
            this.sessionTimeout = object.optLong("sessionTimeout", 0);
            this.gwSessionTimeout = object.optLong("gwSessionTimeout", 0);
            this.gwSessionReminderCount = object.optInt("gwSessionReminderCount", 0);
            this.gwSessionReminderCountFirst = object.optInt("gwSessionReminderCountFirst", 0);
            this.notificationRepeatInterval = object.optLong("notificationRepeatInterval", 0);
            this.bannersPerSession = object.optInt("bannersPerSession", 0);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public long getSessionTimeout() {
            return sessionTimeout;
        }

        public long getGwSessionTimeout() {
            return gwSessionTimeout;
        }

        public int getGwSessionReminderCount() {
            return gwSessionReminderCount;
        }

        public int getGwSessionReminderCountFirst() {
            return gwSessionReminderCountFirst;
        }

        public long getNotificationRepeatInterval() {
            return notificationRepeatInterval;
        }

        public int getBannersPerSession() {
            return bannersPerSession;
        }
    }
}
