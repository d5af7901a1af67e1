/*
 * Turns a server JSON response into promo settings: offer and app descriptions, an impression URL,
 * an offer-rolling mode and reward settings, all read from the object nested under "pc" then
 * "gWC". The constructor does all parsing once. The nested OfferConfiguration and AppConfiguration
 * classes each read one array element, and getJSONArrayFromObject lets either list arrive as an
 * array or as a single object. A null input or any JSONException sends construction to one
 * fallback that leaves empty lists, an empty URL and no rolling. containsOffer and containsApp
 * then search the parsed lists by app id.
 */
package com.cybeto.sdk.publisher;

import com.cybeto.sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the configuration information of the Bee7-promo feature, like offers
 * to advertise Bee7-apps.
 */
public class PromoConfiguration {

    private static final String KEY_PC_PC               = "pc";
    private static final String KEY_PC_GWC              = "gWC";
    private static final String KEY_PC_OFFERS           = "o";
    private static final String KEY_PC_APPS             = "a";
    private static final String KEY_PC_IMPSURL          = "imsU";

    private static final String KEY_PC_LOOPOFFERS       = "lO";
    private static final String KEY_RW_ENABLED          = "rE";
    private static final String KEY_RW_AMOUNT           = "rA";
    private static final String KEY_RW_INTERVAL         = "rIH";

    /**
     * Parsed from the "lO" value by exact constant name; case must match, so "shuffle" falls back
     * to NO_ROLLING.
     */
    public enum Roll {
        NO_ROLLING, ROLL_LEFT, ROLL_RIGHT, SHUFFLE
    }

    /**
     * One advertised offer, read from a single element of the offers array. Every key is optional:
     * missing strings become "" and missing numbers take the defaults shown, so a non-null JSON
     * object is the only precondition.
     */
    public static class OfferConfiguration {

        private static final String KEY_PC_APPID           = "aId";
        private static final String KEY_PC_ACTIONURL       = "aU";
        private static final String KEY_PC_CLICKURL        = "cU";
        private static final String KEY_PC_IMPURL          = "imU";
        private static final String KEY_PC_ICONURL         = "icU";
        private static final String KEY_PC_VIDEOURL        = "vU";
        /**
         * This is the same key that AppConfiguration reads as its currency URL; the two classes
         * store it in different fields.
         */
        private static final String KEY_PC_CREATIVEURL     = "vcU";
        private static final String KEY_PC_REWARD          = "vR";
        private static final String KEY_PC_CAP             = "vC";
        private static final String KEY_PC_NAME            = "n";
        private static final String KEY_PC_ID              = "id";
        private static final String KEY_PC_SIGNATURE       = "s";

        private String appId;
        private String actionUrl;
        private String clickUrl;
        private String impressionUrl;
        private String iconUrl;
        private String videoUrl;
        private String creativeUrl;
        private int reward;
        private int videoCap;
        private String name;
        private long offerId;
        private String signature;

        public OfferConfiguration(JSONObject json) {
            appId = json.optString(KEY_PC_APPID, "");
            actionUrl = json.optString(KEY_PC_ACTIONURL, "");
            clickUrl = json.optString(KEY_PC_CLICKURL, "");
            impressionUrl = json.optString(KEY_PC_IMPURL, "");
            iconUrl = json.optString(KEY_PC_ICONURL, "");
            videoUrl = json.optString(KEY_PC_VIDEOURL, "");
            creativeUrl = json.optString(KEY_PC_CREATIVEURL, "");
            reward = json.optInt(KEY_PC_REWARD, 10);
            videoCap = json.optInt(KEY_PC_CAP, 2);
            name = json.optString(KEY_PC_NAME, "");
            offerId = json.optLong(KEY_PC_ID, 0);
            signature = json.optString(KEY_PC_SIGNATURE, "");
        }

        public String getAppId() {
            return appId;
        }

        public String getActionUrl() {
            return actionUrl;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public String getImpressionUrl() {
            return impressionUrl;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getCreativeUrl() {
            return creativeUrl;
        }

        public int getReward() {
            return reward;
        }

        public int getVideoCap() {
            return videoCap;
        }

        public String getName() {
            return name;
        }

        public long getOfferId() {
            return offerId;
        }

        public String getSignature() {
            return signature;
        }

        @Override
        public String toString() {
            return "OfferConfiguration id=" + appId;
        }
    }

    /**
     * One app entry, read from a single element of the apps array; missing strings become "", and
     * auto-connect stays on unless "aC" says false.
     */
    public static class AppConfiguration {

        private static final String KEY_PC_APPID           = "aId";
        private static final String KEY_PC_ICONURL         = "icU";
        private static final String KEY_PC_CURRENCYURL     = "vcU";
        private static final String KEY_PC_NAME            = "n";
        private static final String KEY_PC_AUTOCONNECT     = "aC";

        private String appId;
        private String iconUrl;
        private String currencyUrl;
        private String name;
        private boolean autoConnect;

        public AppConfiguration(JSONObject json) {
            appId = json.optString(KEY_PC_APPID, "");
            iconUrl = json.optString(KEY_PC_ICONURL, "");
            currencyUrl = json.optString(KEY_PC_CURRENCYURL, "");
            name = json.optString(KEY_PC_NAME, "");
            autoConnect = json.optBoolean(KEY_PC_AUTOCONNECT, true);
        }

        public String getAppId() {
            return appId;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getCurrencyUrl() {
            return currencyUrl;
        }

        public String getName() {
            return name;
        }

        public boolean isAutoConnect() {
            return autoConnect;
        }

        @Override
        public String toString() {
            return "AppConfiguration id=" + appId;
        }
    }


    private List<OfferConfiguration> offers;
    private List<AppConfiguration> apps;
    private String impressionUrl;
    private Roll loopOffers;
    private boolean rewardEnabled;
    /**
     * rewardAmount and rewardInterval are set only on the successful parse path, and the fallback
     * at the end of the constructor leaves both at 0.
     */
    private int rewardAmount;
    /**
     * Held in seconds, not in the hours the server sends.
     */
    private int rewardInterval;

    /**
     * create a PromoConfiguration based on the given json data
     *
     * @param json data from the server with the configuration data for promo-campaigns.
     *             Also includes the overall-configuration.
     */
    public PromoConfiguration(final JSONObject json) {
        if (json != null) {
            try {
                // getJSONObject throws JSONException when "pc" or "gWC" is missing or not an
                // object. That lands in the catch below and then in the fallback defaults.
                JSONObject pc = json.getJSONObject(KEY_PC_PC);
                if (pc != null) {
                    JSONObject gwc = pc.getJSONObject(KEY_PC_GWC);
                    if (gwc != null) {
                        if (gwc.has(KEY_PC_OFFERS)) {
                            JSONArray jArray = getJSONArrayFromObject(gwc, KEY_PC_OFFERS);
                            offers = new ArrayList<OfferConfiguration>(jArray.length());
                            for (int i = 0; i < jArray.length(); i++) {
                                // Element i is cast to JSONObject, so a non-object entry such as a
                                // number throws ClassCastException; the catch below does not
                                // handle it, and it leaves the constructor.
                                JSONObject jObject = (JSONObject) jArray.get(i);
                                if (jObject != null) {
                                    offers.add(new OfferConfiguration(jObject));
                                }
                            }
                        } else {
                            offers = new ArrayList<OfferConfiguration>(0);
                        }
                        
                        // Parsed the same way as the offers: an array, a single object or nothing
                        // each give a list, possibly empty.
                        if (gwc.has(KEY_PC_APPS)) {
                            JSONArray jArray = getJSONArrayFromObject(gwc, KEY_PC_APPS);
                            apps = new ArrayList<AppConfiguration>(jArray.length());
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jObject = (JSONObject) jArray.get(i);
                                if (jObject != null) {
                                    apps.add(new AppConfiguration(jObject));
                                }
                            }
                        } else {
                            apps = new ArrayList<AppConfiguration>(0);
                        }
                        
                        // This is one URL for the whole set, held apart from each offer's own
                        // impression URL.
                        impressionUrl = gwc.optString(KEY_PC_IMPSURL, "");
                        // Roll.valueOf throws IllegalArgumentException on an unknown name; that
                        // case falls back to NO_ROLLING.
                        try {
                            loopOffers = Roll.valueOf(gwc.optString(KEY_PC_LOOPOFFERS, "NO_ROLLING"));
                        } catch (IllegalArgumentException e) {
                            loopOffers = Roll.NO_ROLLING;
                        }

                        rewardEnabled = gwc.optBoolean(KEY_RW_ENABLED, false);
                        rewardAmount = gwc.optInt(KEY_RW_AMOUNT, 200);
                        // With the default of 8 the result is 8*3600 = 28800 seconds; an hour
                        // value above 596523 overflows int.
                        rewardInterval = gwc.optInt(KEY_RW_INTERVAL, 8) * 60 * 60; // hours to seconds
                       
                        // Returning here skips the fallback assignments below, which would
                        // otherwise overwrite the parsed values.
                        return;
                    }
                }
            } catch (JSONException e) {
                Logger.debug("PromoConfig", e, "Failed to parse configuration");
            }
        }

        // Reached when json is null or any JSONException was thrown; a list filled part-way before
        // the error is replaced by an empty one.
        offers = new ArrayList<OfferConfiguration>(0);
        apps = new ArrayList<AppConfiguration>(0);
        impressionUrl = "";
        loopOffers = Roll.NO_ROLLING;
        rewardEnabled = false;
    }

    /**
     * Never null for a constructed object, because both the success and fallback paths assign it.
     * The list itself is returned, so caller changes affect this configuration.
     */
    public List<OfferConfiguration> getOffers() {
        return offers;
    }

    public List<AppConfiguration> getApps() {
        return apps;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public Roll getLoopOffers() {
        return loopOffers;
    }

    public boolean isRewardEnabled() {
        return rewardEnabled;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public int getRewardInterval() {
        return rewardInterval;
    }

    /**
     * Linear scan comparing each offer's app id with String.equals, so the match is exact and
     * case-sensitive; a null argument returns false.
     */
    public boolean containsOffer(final String deviceApp) {
        if (offers != null && offers.size() > 0) {
            for (OfferConfiguration offer : offers) {
                if (offer.getAppId().equals(deviceApp)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Same exact-match search as containsOffer, run over the app list.
     */
    public boolean containsApp(final String deviceApp) {
        if (apps != null && apps.size() > 0) {
            for (AppConfiguration app : apps) {
                if (app.getAppId().equals(deviceApp)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Normalises a field that may be sent as an array or as one object. An array is returned as is
     * and a lone object is wrapped, so "o": {"aId": "x"} becomes a one-element array; any other
     * value, or no value, gives an empty array.
     */
    private JSONArray getJSONArrayFromObject(final JSONObject jObject, final String key) {
        JSONArray jArray = jObject.optJSONArray(key);
        if (jArray == null) {
            jArray = new JSONArray();
            JSONObject tmp = jObject.optJSONObject(key);
            if (tmp != null) {
                jArray.put(tmp);
            }
        }
        return jArray;
    }

    @Override
    public String toString() {
        return "PromoConfiguration [offers=" + (offers != null ? offers.toString() : "") + "; "
                + "apps=" + (apps != null ? apps.toString() : "") + "; "
                + "impUrl=" + impressionUrl;
    }
}
