/*
 * Decides when in-app banner notifications may be shown, and keeps the state behind those
 * decisions in one private SharedPreferences file. That state covers app and game-wall timestamps,
 * per-type last-shown times, session counters, layout rotation indices, a low-currency flag and a
 * JSON list of recently used campaign ids. Limits come from the publisher's banner notification
 * config, read in the constructor. The checks depend on lifecycle events recorded through the
 * save*Timestamp methods and on shown banners recorded through saveUsedMessageConfig and
 * addToSessionBannerNotificationCount. Time checks subtract stored System.currentTimeMillis
 * values, and a missing timestamp reads as 0, so its interval always looks elapsed.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class that save all shared preferences values used to show notifications.
 *
 */
public class SharedPreferencesNotificationsHelper implements NonObfuscatable {

    private static final String TAG = "SharedPreferencesNotificationsHelper";

    private static final String PREF_NOTIF_CONF = "pref_notif_conf";
    private static final String PREF_END_SESSION_CONF_KEY = "end_session";
    private static final String PREF_END_GW_SESSION_CONF_KEY = "end_gw_session";
    private static final String PREF_START_GW_SESSION_CONF_KEY = "start_gw_session";
    private static final String PREF_START_SESSION_CONF_KEY = "start_session";
    private static final String PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY = "app_session_count";
    private static final String PREF_APP_SESSION_COUNT_FIRST_SHOW_CONF_KEY = "app_session_count_first_conf";
    private static final String PREF_LF_CONF_KEY = "layout_index";
    private static final String PREF_SESSION_NOTIFICATION_COUNT_CONF_KEY = "session_notification_count";
    private static final String PREF_USED_OFFERS_CONF_KEY = "used_offers";
    private static final String PREF_REWARD_LAYOUT_INDEX_CONF_KEY = "reward_layout_index";
    private static final String PREF_LOW_CURRENCY_CONF_KEY = "app_low_currency_conf";

    /**
     * Notification types; the lower-cased form of each also serves as the preferences key that
     * holds that type's last-shown time, written by saveUsedMessageConfig.
     */
    private static final String NOTIFICATION_REMINDER_KEY = "REMINDER";
    private static final String NOTIFICATION_LOW_VC_KEY = "LOW_CURRENCY";

	private SharedPreferences sharedPreferences;
    private DefaultPublisher publisher;
    private PublisherConfiguration.BannerNotificationConfig bannerNotification;

	public SharedPreferencesNotificationsHelper(Context context, DefaultPublisher publisher) {
		sharedPreferences = context.getSharedPreferences(PREF_NOTIF_CONF,
                Context.MODE_PRIVATE);
        this.publisher = publisher;
        bannerNotification = publisher.getBannerNotificationConfig();
	}

    public void saveGameWallCloseTimestamp() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Read by both shouldRemindPlayer and shouldShowLowCurrencyBanner as the start of their
        // game-wall waiting periods.
        editor.putLong(PREF_END_GW_SESSION_CONF_KEY, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Opening the game wall sets the app-session count that drives the reminder back to zero, so
     * the count-based reminder needs that many new sessions after this visit.
     */
    public void saveGameWallOpenTimestamp() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(PREF_START_GW_SESSION_CONF_KEY, System.currentTimeMillis());
        editor.putInt(PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY, 0);
        editor.apply();
    }

    /**
     * Past the shared gate, returns true when both the last game-wall close and the last reminder
     * are older than the game-wall session timeout. Otherwise it returns true only once the
     * app-session count since the last game-wall open or reminder reaches
     * getGwSessionReminderCount. Example: the wall closed long ago but a reminder was shown
     * recently, so the time test fails; a count of 3 against a threshold of 3 still returns true.
     */
    public boolean shouldRemindPlayer(int mtu, boolean carrier) {
        if (!isBannerNotificationAllowedToShow(NOTIFICATION_REMINDER_KEY.toLowerCase(), mtu, carrier)) {
            return false;
        }

        long gwCloseTime = sharedPreferences.getLong(PREF_END_GW_SESSION_CONF_KEY, 0);

        long timestamp = System.currentTimeMillis();

        if (timestamp-gwCloseTime > bannerNotification.getGwSessionTimeout()) {
            long gwNotificationTime = sharedPreferences.getLong(NOTIFICATION_REMINDER_KEY.toLowerCase(), 0);
            if (timestamp-gwNotificationTime>bannerNotification.getGwSessionTimeout()) {
                return true;
            }
        }
        return ((sharedPreferences.getInt(PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY, 0)>=
                bannerNotification.getGwSessionReminderCount()));
        
    }

    /**
     * Besides the shared gate, this needs the last game-wall close to be at least one repeat
     * interval old and the low-currency flag to have been set by setVirtualCurrencyState.
     */
    public boolean shouldShowLowCurrencyBanner(int mtu, boolean carrier) {
        if (!isBannerNotificationAllowedToShow(NOTIFICATION_LOW_VC_KEY, mtu, carrier)) {
            return false;
        }

        long gwCloseTime = sharedPreferences.getLong(PREF_END_GW_SESSION_CONF_KEY, 0);
        long timestamp = System.currentTimeMillis();

        if (timestamp-gwCloseTime < bannerNotification.getNotificationRepeatInterval()) {
            return false;
        }

        if (getVirtualCurrencyState()) {
            return true;
        }

        return false;
    }

    /**
     * Records the current time as this type's last-shown time under its lower-cased name; a
     * reminder also sets the app-session count to zero, so the count-based reminder path starts
     * over.
     */
    public void saveUsedMessageConfig(String notificationType) {
        if (notificationType.toLowerCase().equals(NOTIFICATION_REMINDER_KEY.toLowerCase())) {
            sharedPreferences.edit().putInt(PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY, 0).apply();
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(notificationType.toLowerCase(), System.currentTimeMillis());
        editor.apply();
    }
	
	/**
	 * Strictly more than one repeat interval must have passed since this type was last shown; a
	 * type never shown reads 0 and passes.
	 */
	private boolean canMessageConfigBeUsed(String key) {
		long lastTimestamp = sharedPreferences.getLong(key.toLowerCase(), 0);

        long timestamp = System.currentTimeMillis();
        return timestamp-lastTimestamp>bannerNotification.getNotificationRepeatInterval();
	}

    /**
     * Per-session banner counter checked against getBannersPerSession; within this class only
     * clearBannerNotificationCount and clearPreferences reset it.
     */
    public void addToSessionBannerNotificationCount() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int sessionNotificationCount = sharedPreferences.getInt(PREF_SESSION_NOTIFICATION_COUNT_CONF_KEY, 0);
        editor.putInt(PREF_SESSION_NOTIFICATION_COUNT_CONF_KEY, sessionNotificationCount + 1);
        editor.apply();
    }

    /**
     * Save app session timestamp.
     */
    public void saveAppCLoseTimestamp() {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        long timestamp = System.currentTimeMillis();
        editor.putLong(PREF_END_SESSION_CONF_KEY, timestamp);
        editor.apply();
    }

    public long getAppCLoseTimestamp() {
        return sharedPreferences.getLong(PREF_END_SESSION_CONF_KEY, 0);
    }

    /**
     * Counts a new app session only when more than the session timeout has passed since the last
     * recorded close, so quick resumes are not counted. It then stores the start time, increments
     * the reminder session count, and increments the first-show counter until that reaches
     * getGwSessionReminderCountFirst: with a threshold of 2 the counter goes 0, 1, 2 and then
     * stays at 2. Returns false without writing when there is no config or the gap is too short.
     */
    public boolean saveAppStartTimestamp() {
        long endSessionTimestamp = sharedPreferences.getLong(PREF_END_SESSION_CONF_KEY, 0);
        long timestamp = System.currentTimeMillis();

        if (bannerNotification != null && timestamp-endSessionTimestamp>bannerNotification
                .getSessionTimeout()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putLong(PREF_START_SESSION_CONF_KEY, System.currentTimeMillis());
            editor.putInt(PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY, sharedPreferences.getInt
                    (PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY, 0) + 1);

            if (sharedPreferences.getInt(PREF_APP_SESSION_COUNT_FIRST_SHOW_CONF_KEY, 0) < bannerNotification
                    .getGwSessionReminderCountFirst()) {
                editor.putInt(PREF_APP_SESSION_COUNT_FIRST_SHOW_CONF_KEY, sharedPreferences.getInt
                        (PREF_APP_SESSION_COUNT_FIRST_SHOW_CONF_KEY, 0)+1);
            }

            // commit writes synchronously, so the counters are stored before true is returned.
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * Fails first when the publisher returns no offer for a banner (only one is requested), then
     * applies the config-based gate.
     */
    public boolean isBannerNotificationAllowedToShow(String key, int mtu, boolean carrier) {
        if (publisher.getNextOffersForBannerNotification(1, false, mtu, carrier).isEmpty()) {
            return false;
        }

        return isBannerNotificationAllowedToShow(key);
    }

    /**
     * Passes only when banners are enabled, this session's banner count is below
     * getBannersPerSession, this type's repeat interval has elapsed, and the first-show counter
     * has reached getGwSessionReminderCountFirst. The last test, counter > first - 1, equals
     * counter >= first: with first = 2 the gate opens on the second counted session, and with
     * first = 0 it is always open.
     */
    public boolean isBannerNotificationAllowedToShow(String key) {
        if (!bannerNotification.isEnabled()) {
            return false;
        }

        int sessionNotificationCount = sharedPreferences.getInt(PREF_SESSION_NOTIFICATION_COUNT_CONF_KEY, 0);
        if (sessionNotificationCount>=bannerNotification.getBannersPerSession()) {
            return false;
        }

        if (!canMessageConfigBeUsed(key)) {
            return false;
        }

        int appSessionCountFirstShow = sharedPreferences.getInt(PREF_APP_SESSION_COUNT_FIRST_SHOW_CONF_KEY, 0);
        return (appSessionCountFirstShow>bannerNotification.getGwSessionReminderCountFirst()-1L);
    }

    public void clearBannerNotificationCount() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREF_SESSION_NOTIFICATION_COUNT_CONF_KEY, 0);
        editor.apply();
    }

    /**
     * Rotates through 0..totalLayouts-1 across calls and stores the last index: with 3 layouts, a
     * stored -1 gives 0, then 1, 2 and back to 0. A stored index at or beyond totalLayouts-1, for
     * example after the layout count shrinks, wraps to 0.
     */
    public int getNextRewardNotificationLayout(int totalLayouts) {
        int lastLf = sharedPreferences.getInt(PREF_REWARD_LAYOUT_INDEX_CONF_KEY, -1);
        int lf = 0;
        if (lastLf<totalLayouts-1) {
            lf = lastLf+1;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREF_REWARD_LAYOUT_INDEX_CONF_KEY, lf);
        editor.apply();
        return lf;
    }

    /**
     * Same rotation as getNextRewardNotificationLayout but with its own stored index, so the two
     * sequences advance independently.
     */
    public int getNextNotificationLayout(int totalLayouts) {
        int lastLf = sharedPreferences.getInt(PREF_LF_CONF_KEY, -1);
        int lf = 0;
        if (lastLf<totalLayouts-1) {
            lf = lastLf+1;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREF_LF_CONF_KEY, lf);
        editor.apply();
        return lf;
    }

    /**
     * Each offer's campaign id moves to the end of the stored list with the current time,
     * replacing any earlier entry; breaking out right after the removal stops the loop from
     * continuing over the changed list.
     */
    public void saveUsedOffers(List<AppOffer> appOffers) {
        List<ValuePair> list = getList(PREF_USED_OFFERS_CONF_KEY, new ArrayList<ValuePair>());
        for (AppOffer offer : appOffers) {
            for (ValuePair pair : list) {
                if (offer.getCampaignId()==pair.id) {
                    list.remove(list.indexOf(pair));
                    break;
                }
            }
            list.add(new ValuePair(offer.getCampaignId(), System.currentTimeMillis()));
        }

        putList(PREF_USED_OFFERS_CONF_KEY, list);
    }

    /**
     * Retrieve list of offers ordered by last usage. With NEWs ahead. This is used to ensure offers appearing in the
     * notification have variety.
     */
    public List<AppOffer> getOrderedOffers(List<AppOffer> appOffers) {
        // Sorting the used list oldest first and moving each matched offer to the end leaves
        // never-used offers at the front in input order and the most recently used offer last.
        // Example: offers A, B, C, with B used at 10 and A at 20: [A,B,C] becomes [A,C,B], then
        // [C,B,A].
        List<ValuePair> list = getList(PREF_USED_OFFERS_CONF_KEY, new ArrayList<ValuePair>());
        List<AppOffer> orderedList = new ArrayList<AppOffer>(appOffers);
        // This copy holds the same ValuePair objects, so indexOf, which compares by identity
        // because ValuePair does not override equals, finds each pair removed below.
        List<ValuePair> notContainedList = new ArrayList<ValuePair>(list);

        //sort list using timestamp
        Collections.sort(list, new Comparator<ValuePair>() {
            @Override
            public int compare(ValuePair lhs, ValuePair rhs) {
                return Long.valueOf(lhs.timestamp).compareTo(rhs.timestamp);
            }
        });

        //move already used offers to the end to delay the exposure of same offers
        for (ValuePair pair : list) {
            boolean contained = false;
            for (int i=0; i<appOffers.size(); i++) {
                AppOffer offer = appOffers.get(i);
                if (pair.id==offer.getCampaignId()) {
                    orderedList.remove(offer);
                    orderedList.add(offer);
                    contained = true;
                }
            }

            //if the offer is not in the list anymore remove it from the used list
            //in the next save it will be added as the last used
            if (!contained) {
                // Ids missing from the current offers are dropped from storage; the list written
                // back keeps its stored order, not the sorted one.
                notContainedList.remove(notContainedList.indexOf(pair));
            }
        }
        putList(PREF_USED_OFFERS_CONF_KEY, notContainedList);
        return orderedList;
    }

    /**
     * Flag read by shouldShowLowCurrencyBanner; it reads false when never set.
     */
    public void setVirtualCurrencyState(boolean enabled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_LOW_CURRENCY_CONF_KEY, enabled);
        editor.apply();
    }
    
    public boolean getVirtualCurrencyState() {
        return sharedPreferences.getBoolean(PREF_LOW_CURRENCY_CONF_KEY, false);
    }

    /**
     * Wipes all keys, including timestamps, counters, layout indices and the used-offer list.
     */
    public void clearPreferences() {
        sharedPreferences.edit().clear().apply();
    }

    public int getAppSessionsCount() {
        return sharedPreferences.getInt(PREF_APP_SESSION_COUNT_REMINDER_CONF_KEY, 0);
    }

    public int getBannersSessionsCount() {
        return sharedPreferences.getInt(PREF_SESSION_NOTIFICATION_COUNT_CONF_KEY, 0);
    }

    public int getAppSessionsCountBeforeFirstNotificationShow() {
        return sharedPreferences.getInt(PREF_APP_SESSION_COUNT_FIRST_SHOW_CONF_KEY, 0);
    }

    /**
     * Save list in shared preferences.
     * @param key Shared preferences key.
     * @param list List.
     */
    private void putList(String key, List<ValuePair> list) {
        // A null list removes the key, which getList then reports as missing and answers with its
        // default.
        if (list==null) {
            sharedPreferences.edit().remove(key).apply();
        } else {
            JSONArray array = new JSONArray();
            for (ValuePair item : list) {
                array.put(item.getJSONObject());
            }
            sharedPreferences.edit().putString(key, array.toString()).apply();
        }
    }

    /**
     * Get shared preferences list.
     * @param key Shared preferences key.
     * @param defaultObject Object returned in case of any error.
     * @return List.
     */
    private List<ValuePair> getList(String key, List<ValuePair> defaultObject) {
        // A missing or empty string returns defaultObject; unparsable JSON also deletes the key,
        // so the next call starts from the default instead of failing again.
        List<ValuePair> list;
        String jsonString = sharedPreferences.getString(key, null);
        if (TextUtils.isEmpty(jsonString)) {
            Logger.debug(TAG, "Key not found: " + key);
            return defaultObject;
        }

        try {
            list = new ArrayList<ValuePair>();
            JSONArray array = new JSONArray(jsonString);
            for (int i=0; i<array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                list.add(new ValuePair(object));
            }
        } catch (Exception e) {
            Logger.debug(TAG, e, "Get list exception: {0}", e.getMessage());
            sharedPreferences.edit().remove(key).apply();
            return defaultObject;
        }

        return list;
    }
	
	/**
	 * One stored entry of the used-offer list: a campaign id and the time in milliseconds it was
	 * last saved, converted to and from a JSON object with the keys id and timestamp.
	 */
	private class ValuePair {

        private String NAME_ID = "id";
        private String NAME_TIMESTAMP = "timestamp";

		public long timestamp = 0;
		public long id;
		
		public ValuePair(long id, long timestamp) {
			this.id = id;
			this.timestamp = timestamp;
		}

        /**
         * Throws if either key is missing, which getList treats as a corrupt list.
         */
        public ValuePair(JSONObject object) throws JSONException {
            this.id = object.getLong(NAME_ID);
            this.timestamp = object.getLong(NAME_TIMESTAMP);
        }

        public JSONObject getJSONObject() {
            JSONObject result = new JSONObject();
            try {
                result.put(NAME_ID, id);
                result.put(NAME_TIMESTAMP, timestamp);
            } catch (JSONException e) {
                Logger.debug(TAG, e, "JSONException putting values: {0}", e.getMessage());
                result = null;
            }
            return result;
        }
	}
}
