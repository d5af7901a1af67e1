/*
 * Builds an immutable advertiser configuration from a fetched JSON object, on top of the fields
 * parsed by AbstractConfiguration such as the enabled flag, timestamps and event groups. When the
 * configuration is enabled, the constructor reads the session limit, an adjust factor, the reward
 * strategy, the campaign id and the list of supported strategies. It also builds a nested
 * Publisher, which in turn builds its PublisherAssets. The HTTP fallback flag read from shared
 * preferences is passed down through Publisher into PublisherAssets, where it governs icon URL
 * correction. When disabled, every field keeps its default value and publisher stays null.
 */
package com.cybeto.sdk.advertiser;

import android.content.Context;
import android.net.Uri;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are built once per fetched payload, and all own fields are final and exposed only
 * through getters.
 */
final class AdvertiserConfiguration extends AbstractConfiguration {

    /**
     * maxAmountPerSession and publisher are read with throwing getters, so an enabled payload that
     * lacks them fails with JSONException. campaignId, adjustFactor and rewardStrategies fall back
     * to defaults instead.
     */
    private static final String KEY_CAMPAIGN_ID = "campaignId";

    private static final String KEY_REWARD_STRATEGY = "rewardStrategy";
    
    private static final String KEY_ADJUST_FACTOR = "adjustFactor";

    private static final String KEY_MAX_POINTS_PER_SESSION = "maxAmountPerSession";

    private static final String KEY_PUBLISHER = "publisher";

    /**
     * Zero when the configuration is disabled.
     */
    private final int maxPointsPerSession;

    /**
     * A missing key yields 1.0, and non-positive payload values are also replaced by 1.0.
     */
    private final float adjustFactor;

    /**
     * Null when the configuration is disabled.
     */
    private final Publisher publisher;

    /**
     * Defaults to LOCAL_SYNC when disabled or when the payload name matches no RewardStrategy
     * constant.
     */
    private final RewardStrategy rewardStrategy;

    private static final String KEY_REWARD_STRATEGIES = "rewardStrategies";

    /**
     * Strategies parsed from the optional rewardStrategies array, empty when disabled or absent.
     * Unrecognised names are skipped and duplicates are kept, since it is a plain ArrayList.
     */
    private final List<RewardStrategy> rewardStrategies;

    /**
     * Zero when disabled or when campaignId is absent.
     */
    private final long campaignId;

    public int getMaxPointsPerSession() {
        return maxPointsPerSession;
    }

    public float getAdjustFactor() {
        return adjustFactor;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public RewardStrategy getRewardStrategy() {
        return rewardStrategy;
    }

    /**
     * Tests membership in the parsed array only, so the single rewardStrategy counts as supported
     * only if it also appears in the array. With an empty list, every strategy is reported as
     * unsupported.
     */
    public boolean isRewardStrategySupported(RewardStrategy rewardStrategy) {
        return rewardStrategies.contains(rewardStrategy);
    }

    public long getCampaignId() {
        return campaignId;
    }

    /**
     * Values are collected in locals so that each final field is assigned exactly once at the end,
     * whichever branch runs. A JSONException or MalformedURLException from a required key or from
     * Publisher propagates to the caller, so no instance is returned in that case.
     */
    public AdvertiserConfiguration(Context context, JSONObject autoJsonObject, long fetchTime)
            throws JSONException, MalformedURLException {
        super(autoJsonObject, fetchTime);

        Publisher publisher = null;
        int maxPointsPerSession = 0;
        float adjustFactor = 1.0f;
        RewardStrategy rewardStrategy = RewardStrategy.LOCAL_SYNC;
        long campaignId = 0;
        List<RewardStrategy> rewardStrategies = new ArrayList<RewardStrategy>(0);

        if (isEnabled()) {
            maxPointsPerSession = autoJsonObject.getInt(KEY_MAX_POINTS_PER_SESSION);
            // optDouble falls back to 1.0 when the key is missing. For example, -0.5 or 0 becomes
            // 1.0, while 1.25 is kept.
            adjustFactor = (float)autoJsonObject.optDouble(KEY_ADJUST_FACTOR, 1.0);
            if (adjustFactor <= 0) {
                adjustFactor = 1.0f;
            }
            // Read from shared preferences through the context, then carried into Publisher and on
            // to PublisherAssets for icon URL correction.
            boolean httpFallbackUrlEnabled = SharedPreferencesHelper.isHttpFallbackUrlEnabled(context);
            JSONObject publisherObject = autoJsonObject.getJSONObject(KEY_PUBLISHER);
            publisher = new Publisher(publisherObject, httpFallbackUrlEnabled);
            try {
                // valueOf throws IllegalArgumentException for a name that matches no constant; the
                // catch keeps the LOCAL_SYNC default and only logs.
                rewardStrategy = RewardStrategy.valueOf(autoJsonObject.getString(KEY_REWARD_STRATEGY));
            } catch (Exception ignored) {
                Logger.debug("AdvertiserConfiguration", "Failed to parse reward strategy:{0}", autoJsonObject.getString(KEY_REWARD_STRATEGY));
            }

            campaignId = autoJsonObject.optLong(KEY_CAMPAIGN_ID, 0);

            // optJSONArray returns null when the key is absent or not an array, which leaves the
            // list empty.
            JSONArray rewardStrategiesJson = autoJsonObject.optJSONArray(KEY_REWARD_STRATEGIES);
            if (rewardStrategiesJson != null) {
                for (int i = 0; i < rewardStrategiesJson.length(); i++) {
                    try {
                        // Each element is turned into text before matching. For example,
                        // ["LOCAL_SYNC", "BOGUS"] yields a list holding only LOCAL_SYNC.
                        String rewardStrategyName = rewardStrategiesJson.get(i).toString();
                        RewardStrategy rewardStrategyFromArray = RewardStrategy.valueOf(rewardStrategyName);
                        rewardStrategies.add(rewardStrategyFromArray);
                    } catch (Exception ignored) {
                        Logger.debug("AdvertiserConfiguration", "Failed to parse reward strategy:{0}", rewardStrategiesJson.get(i).toString());
                    }
                }
            }
        } else {
            // Disabled configurations log the superclass's reason and keep every default.
            Logger.debug("AdvertiserConfiguration", "Advertiser is disabled: {0}", getDisabledReason());
        }

        this.maxPointsPerSession = maxPointsPerSession;
        this.adjustFactor = adjustFactor;
        this.publisher = publisher;
        this.rewardStrategy = rewardStrategy;
        this.campaignId = campaignId;
        this.rewardStrategies = rewardStrategies;
    }

    /**
     * Publisher identity, virtual currency settings, optional start URI and asset maps taken from
     * the publisher sub-object of the payload.
     */
    public static class Publisher {

        private static final String KEY_EXCHANGE_RATE = "exchangeRate";

        private static final String KEY_VC_NAME = "virtualCurrency";

        private static final String KEY_SHORT_NAME = "shortName";

        private static final String KEY_DESCRIPTION = "description";

        private static final String KEY_LV = "lv";

        private final String lv;

        private final String id;

        private final String name;

        private final String shortName;

        private final String description;

        private final String virtualCurrencyName;

        private final int maxPointsPerReward;

        private final float exchangeRate;

        private final Uri startUri;

        private final PublisherAssets assets;

        private static final String KEY_ID = "applicationId";

        private static final String KEY_NAME = "name";

        private static final String KEY_START_URI = "startURI";

        private static final String KEY_ASSETS = "assets";

        private static final String KEY_MAX_POINTS_PER_REWARD = "maxCappedAmount";

        /**
         * applicationId, name, virtualCurrency, maxCappedAmount, exchangeRate and assets are
         * required, and each throws JSONException when missing.
         */
        public Publisher(JSONObject autoJsonObject, boolean httpFallbackUrlEnabled) throws JSONException, MalformedURLException {
            this.id = autoJsonObject.getString(KEY_ID);
            this.name = autoJsonObject.getString(KEY_NAME);
            // optString returns an empty string, not null, when shortName or description is
            // absent.
            this.shortName = autoJsonObject.optString(KEY_SHORT_NAME);
            this.description = autoJsonObject.optString(KEY_DESCRIPTION);
            this.virtualCurrencyName = autoJsonObject.getString(KEY_VC_NAME);
            this.maxPointsPerReward = autoJsonObject.getInt(KEY_MAX_POINTS_PER_REWARD);
            this.exchangeRate = (float) autoJsonObject.getDouble(KEY_EXCHANGE_RATE);
            JSONObject assetsObject = autoJsonObject.getJSONObject(KEY_ASSETS);
            this.assets = new PublisherAssets(assetsObject, httpFallbackUrlEnabled);
            // startURI is optional, and getStartUri returns null when it is absent.
            if (autoJsonObject.has(KEY_START_URI)) {
                this.startUri = Uri.parse(autoJsonObject.getString(KEY_START_URI));
            } else {
                this.startUri = null;
            }
            // lv defaults to an empty string and is not included in toString.
            this.lv = autoJsonObject.optString(KEY_LV, "");
        }

        public String getLv() {
            return lv;
        }

        public String getId() {
            return id;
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

        public String getVirtualCurrencyName() {
            return virtualCurrencyName;
        }

        public int getMaxPointsPerReward() {
            return maxPointsPerReward;
        }

        public float getExchangeRate() {
            return exchangeRate;
        }

        public PublisherAssets getAssets() {
            return assets;
        }

        public Uri getStartUri() {
            return startUri;
        }

        @Override
        public String toString() {
            return "Publisher [id=" + id + ", name=" + name + ", shortName=" + shortName + ", description=" + description
                    + ", virtualCurrencyName=" + virtualCurrencyName + ", maxPointsPerReward=" + maxPointsPerReward
                    + ", exchangeRate=" + exchangeRate + ", assets=" + assets + ", startUri=" + startUri + "]";
        }

    }

    /**
     * Keyed string and URL maps read from the optional sub-objects of the publisher's assets
     * object.
     */
    public static class PublisherAssets {

        private static final String KEY_DESCRIPTIONS = "description";

        private static final String KEY_ICON_URLS = "iconUrl";

        private static final String KEY_VC_NAMES = "virtualCurrency";

        private static final String KEY_VC_ICON_URLS = "virtualCurrencyIconUrl";

        private static final String KEY_NAMES = "name";

        private static final String KEY_SHORT_NAMES = "shortName";

        private final Map<String, String> l10nNames;

        private final Map<String, String> l10nShortNames;

        private final Map<String, String> l10nDescriptions;

        private final Map<String, String> l10nVirtualCurrencyNames;

        private final Map<String, URL> sizeIconUrls;

        private final Map<String, URL> sizeVirtualCurrencyIconUrls;

        /**
         * Each map is converted by Utils from an optional sub-object. The URL conversions can
         * throw MalformedURLException, which propagates out through the Publisher and
         * configuration constructors.
         */
        public PublisherAssets(JSONObject autoJsonObject, boolean httpFallbackUrlEnabled) throws JSONException, MalformedURLException {
            this.l10nNames = Utils.convertToStringMap(autoJsonObject.optJSONObject(KEY_NAMES));
            this.l10nShortNames = Utils.convertToStringMap(autoJsonObject.optJSONObject(KEY_SHORT_NAMES));
            this.l10nDescriptions = Utils.convertToStringMap(autoJsonObject.optJSONObject(KEY_DESCRIPTIONS));
            this.sizeIconUrls = Utils.convertToUrlMap(autoJsonObject.optJSONObject(KEY_ICON_URLS));
            this.l10nVirtualCurrencyNames = Utils.convertToStringMap(autoJsonObject.optJSONObject(KEY_VC_NAMES));
            this.sizeVirtualCurrencyIconUrls = Utils.convertToUrlMap(autoJsonObject.optJSONObject(KEY_VC_ICON_URLS));
            // Only the icon map goes through correctIconsHostUrl with the fallback flag; the
            // virtual-currency icon map is left as converted.
            correctIconsHostUrl(sizeIconUrls, httpFallbackUrlEnabled);
        }

        /**
         * These getters hand out the stored maps themselves rather than copies.
         */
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

        public Map<String, String> getL10nVirtualCurrencyNames() {
            return l10nVirtualCurrencyNames;
        }

        public Map<String, URL> getSizeVirtualCurrencyIconUrls() {
            return sizeVirtualCurrencyIconUrls;
        }

        @Override
        public String toString() {
            return "PublisherAssets [l10nNames=" + l10nNames + ", l10nShortNames=" + l10nShortNames + ", l10nDescriptions="
                    + l10nDescriptions + ", sizeIconUrls=" + sizeIconUrls + ", l10nVirtualCurrencyNames=" + l10nVirtualCurrencyNames
                    + ", sizeVirtualCurrencyIconUrls=" + sizeVirtualCurrencyIconUrls + "]";
        }

    }

    /**
     * Includes the superclass fields through their getters. The publisher prints through
     * Publisher.toString, which nests PublisherAssets.toString.
     */
    @Override
    public String toString() {
        return "AdvertiserConfiguration [maxPointsPerSession=" + maxPointsPerSession + ", adjustFactor=" + adjustFactor 
                + ", publisher=" + publisher + ", getFetchTimestamp()=" + getFetchTimestamp() + ", isEnabled()="
                + isEnabled() + ", getConfigurationTimestamp()=" + getConfigurationTimestamp()
                + ", getRefreshIntervalSeconds()=" + getRefreshIntervalSeconds() + ", getActiveEventGroups()="
                + getActiveEventGroups() + ", getRewardStrategy()=" + getRewardStrategy() 
                + ", rewardStrategies=" + rewardStrategies + ", campaignId=" + campaignId + "]";
    }
}
