/*
 * Holds one parsed news setup: the list of creatives, the precache and interaction settings, and
 * the raw JSON the setup came from. NewsDataParser fills it through the setters. toJson builds a
 * compact JSON with its own short keys, which differ from the input keys, and toString gives a
 * readable summary that includes each creative.
 */
package com.ixtenix.funnetworks.promo.news;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

public class NewsData {

	private JSONObject rawData;

	private List<PromoCreativeData> creatives;
	private int maxConcurrentPrepare;
	private NewsPrecacheStrategy precacheStrategy;
	private boolean isSwipingEnabled;
	private boolean shouldCloseOnClick;

	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			// Zero counts as unset and is left out. Parsed data never has zero, because the parser
			// replaces values of 0 or less with 2.
			if (maxConcurrentPrepare != 0) {
				json.put("maxConcPrep", maxConcurrentPrepare);
			}
			// precacheStrategy must be set. A null here throws a NullPointerException, which the
			// JSONException handler below does not catch.
			json.put("preCachStrgy", precacheStrategy.toString());
			json.put("swpEnbld", isSwipingEnabled);
			json.put("xClkEnbld", shouldCloseOnClick);
			// A null list leaves out "cs", while an empty list writes an empty array.
			if (creatives != null) {
				JSONArray creativesArray = new JSONArray();
				for (int ii = 0; ii < creatives.size(); ii++) {
					creativesArray.put(creatives.get(ii).toJson());
				}
				json.put("cs", creativesArray);
			}

		} catch (JSONException e) {
			// On a JSONException the stack trace is printed and the partly filled object is still
			// returned.
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public String toString() {
		return String.format(
				"[NewsData: " +
						"MaxConcurrentPrepare=%d, " +
						"PrecacheStrategy=%s, " +
						"IsSwipingEnabled=%b, " +
						"ShouldCloseOnClick=%b, " +
						"Creatives=%s]",
				maxConcurrentPrepare,
				precacheStrategy,
				isSwipingEnabled,
				shouldCloseOnClick,
				StringUtils.collectionToDelimitedString(creatives, ",")
		);
	}

	public void setRawData(JSONObject rawData) {
		this.rawData = rawData;
	}

	public int getMaxConcurrentPrepare() {
		return maxConcurrentPrepare;
	}

	public void setMaxConcurrentPrepare(int maxConcurrentPrepare) {
		this.maxConcurrentPrepare = maxConcurrentPrepare;
	}

	public NewsPrecacheStrategy getPrecacheStrategy() {
		return precacheStrategy;
	}

	public void setPrecacheStrategy(NewsPrecacheStrategy precacheStrategy) {
		this.precacheStrategy = precacheStrategy;
	}

	public boolean isSwipingEnabled() {
		return isSwipingEnabled;
	}

	public void setIsSwipingEnabled(boolean isSwipingEnabled) {
		this.isSwipingEnabled = isSwipingEnabled;
	}

	public boolean isShouldCloseOnClick() {
		return shouldCloseOnClick;
	}

	public void setShouldCloseOnClick(boolean shouldCloseOnClick) {
		this.shouldCloseOnClick = shouldCloseOnClick;
	}

	public List<PromoCreativeData> getCreatives() {
		return creatives;
	}

	public void setCreatives(List<PromoCreativeData> creatives) {
		this.creatives = creatives;
	}

}
