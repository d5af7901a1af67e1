/*
 * Keeps a per-offer impression counter in a private SharedPreferences file, stored as one JSON
 * object string that maps offer id to count. Each save reads the whole map through getMap,
 * increments counts in memory, then writes the whole map back with a synchronous commit and
 * returns whether that commit succeeded.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that stores frequency cap offers impressions.
 * 
 */
public class SharedPreferencesFrequencyCapHelper {

	private static final String TAG = "SharedPreferencesFrequencyCapHelper";
	
	private static final String PREF_FREQ_CAP_CONF = "pref_freq_cap_conf";
	private static final String PREF_OFFERS_IMPRESSIONS_CONF_KEY = "offers_impressions";
	
	private SharedPreferences sharedPreferences;
	
	public SharedPreferencesFrequencyCapHelper(Context context) {
		sharedPreferences = context.getSharedPreferences(PREF_FREQ_CAP_CONF,
                Context.MODE_PRIVATE);
	}
	
	/**
	 * Null or empty input writes nothing and returns false. Entries lacking an offer or an id are
	 * skipped, and an id listed twice is counted twice: [a, a, b] on an empty store gives a=2,
	 * b=1.
	 */
	public boolean saveAppOffersImpressions(List<AppOfferWithResult> appOffersWithResult) {
		if (appOffersWithResult == null || appOffersWithResult.isEmpty()) {
			return false;
		}
		Map<String, Integer> mapOffersImpressions = getAppOffersImpressions();
		for (AppOfferWithResult appOfferWithResult : appOffersWithResult) {
			if (appOfferWithResult == null || appOfferWithResult.getAppOffer() == null || appOfferWithResult.getAppOffer().getId() == null) {
				continue;
			}
			String offerId = appOfferWithResult.getAppOffer().getId();
			if (mapOffersImpressions.containsKey(offerId)) {
				int currentCapUsed = mapOffersImpressions.get(offerId);
				mapOffersImpressions.put(offerId, currentCapUsed + 1);
			} else {
				mapOffersImpressions.put(offerId, 1);
			}
		}

		return saveMap(PREF_OFFERS_IMPRESSIONS_CONF_KEY, mapOffersImpressions);
	}

	/**
	 * Adds one to a single offer's counter, starting at 1 when the id is absent; a null argument
	 * returns false without touching storage.
	 */
	public boolean saveAppOfferImpression(AppOfferWithResult appOfferWithResult) {
		if (appOfferWithResult != null) {
			Map<String, Integer> mapOffersImpressions = getAppOffersImpressions();
			String offerId = appOfferWithResult.getAppOffer().getId();
			if (mapOffersImpressions.containsKey(offerId)) {
				int currentCapUsed = mapOffersImpressions.get(offerId);
				mapOffersImpressions.put(offerId, currentCapUsed + 1);
			} else {
				mapOffersImpressions.put(offerId, 1);
			}
			return saveMap(PREF_OFFERS_IMPRESSIONS_CONF_KEY, mapOffersImpressions);
		} else {
			return false;
		}
	}
	
	public Map<String, Integer> getAppOffersImpressions() {
		return getMap(PREF_OFFERS_IMPRESSIONS_CONF_KEY);
	}
	
	/**
	 * Clears every key in this preferences file, so all counters start again from zero.
	 */
	public void reset() {
		sharedPreferences.edit().clear().commit();
	}
	
	private boolean saveMap(String key, Map<String, Integer> inputMap) {
		JSONObject jsonObject = new JSONObject(inputMap);
		String jsonString = jsonObject.toString();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, jsonString);
		return editor.commit();
	}
	
	/**
	 * Returns a new mutable map, empty when nothing is stored; if parsing fails partway, the
	 * entries read before the error are kept and the rest are dropped.
	 */
	private Map<String, Integer> getMap(String key) {
		Map<String,Integer> outputMap = new HashMap<String, Integer>();
		String jsonString = sharedPreferences.getString(key, null);
		if (jsonString != null) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				Iterator<String> keysItr = jsonObject.keys();
				while(keysItr.hasNext()) {
					String currentKey = keysItr.next();
					Integer value = jsonObject.getInt(currentKey);
					outputMap.put(currentKey, value);
				}
			} catch (JSONException e) {
				Logger.debug(TAG, e, "Exception retrieving json string {0} from preferences: {1}", key, e.getMessage());
			}
		}
		return outputMap;
	}
}
