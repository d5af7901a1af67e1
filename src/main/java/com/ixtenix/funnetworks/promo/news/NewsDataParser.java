/*
 * Turns the news JSON into a NewsData. parseData gets the "cs" entries as an array, has the
 * creative parser build the creatives, creates the concrete NewsData through createNewsData, fills
 * in the settings and checks that at least one creative exists. A failure while filling or
 * checking goes to the registered OnNewsDataParser callbacks, and null is returned instead of an
 * exception. setCreativeDataParser must be called before parsing.
 */
package com.ixtenix.funnetworks.promo.news;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeData;
import com.ixtenix.funnetworks.util.RESTClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NewsDataParser {

	private NewsCreativeDataParser creativeDataParser;
	private NewsPrecacheStrategy defaultPrecacheStrategy;
	private final List<OnNewsDataParser> callbacks = new ArrayList<OnNewsDataParser>();

	public NewsDataParser() {
		defaultPrecacheStrategy = NewsPrecacheStrategy.FIRST_THEN_ALL;
	}

	public NewsData parseData(JSONObject jsonData) {
		JSONArray creativesJsonArray = RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonData, "cs");

		// Creative parsing and createNewsData run outside the try below, so their exceptions reach
		// the caller directly and the callbacks never see them.
		List<PromoCreativeData> creatives = creativeDataParser.parseCreativeData(creativesJsonArray);

		NewsData newsData = createNewsData();
		
		try {

			parseData(newsData, jsonData, creatives);
			validateData(newsData);
			
			return newsData;
		
		} catch (Exception e) {
			callOnNewsParseError(jsonData, e);
		}
		
		return null;
	}

	protected void parseData(NewsData newsData, JSONObject jsonData, List<PromoCreativeData> creatives) {
		// Missing keys give 0, an empty string or false, so every setting falls back to a default.
		int maxConcurrentPrepare = jsonData.optInt("mCP");
		String precacheStrategyString = jsonData.optString("pS");
		// Both flags are inverted: a missing or false value enables the feature, and true disables
		// it.
		boolean isSwipingEnabled = ! jsonData.optBoolean("sD");
		boolean shouldCloseOnClick = ! jsonData.optBoolean("cOCD");

		// As an example, a missing "mCP" or a value of -1 becomes 2, while 3 is kept.
		if (maxConcurrentPrepare <= 0) {
			maxConcurrentPrepare = 2;
		}
		NewsPrecacheStrategy precacheStrategy = parsePrecacheStrategy(precacheStrategyString,
				defaultPrecacheStrategy);

		newsData.setRawData(jsonData);
		newsData.setMaxConcurrentPrepare(maxConcurrentPrepare);
		newsData.setPrecacheStrategy(precacheStrategy);
		newsData.setIsSwipingEnabled(isSwipingEnabled);
		newsData.setShouldCloseOnClick(shouldCloseOnClick);
		newsData.setCreatives(creatives);
	}

	protected NewsPrecacheStrategy parsePrecacheStrategy(String precacheStrategyString,
														 NewsPrecacheStrategy defaultPrecacheStrategy) {
		// optString returns an empty string rather than null for a missing key, so here a missing
		// "pS" reaches the default branch of the switch instead.
		if (precacheStrategyString == null) {
			return defaultPrecacheStrategy;
		}

		// Matching is exact and case-sensitive. Any unknown value gives the default, which is
		// FIRST_THEN_ALL unless setDefaultPrecacheStrategy changed it.
		switch (precacheStrategyString) {
			case "none":
				return NewsPrecacheStrategy.NONE;
			case "all-on-open":
				return NewsPrecacheStrategy.ALL_ON_OPEN;
			case "first":
				return NewsPrecacheStrategy.FIRST;
			case "first-then-open":
				return NewsPrecacheStrategy.FIRST_THEN_OPEN;
			case "first-then-all":
				return NewsPrecacheStrategy.FIRST_THEN_ALL;
			case "all":
				return NewsPrecacheStrategy.ALL;
			default:
				return defaultPrecacheStrategy;
		}
	}

	public void validateData(NewsData newsData) {
		// Inside parseData this exception is caught, reported to the callbacks, and turned into a
		// null result.
		if (newsData.getCreatives() == null || newsData.getCreatives().isEmpty()) {
			throw new IllegalArgumentException("No promo data!");
		}
	}

	public void setDefaultPrecacheStrategy(NewsPrecacheStrategy defaultPrecacheStrategy) {
		this.defaultPrecacheStrategy = defaultPrecacheStrategy;
	}

	public void addNewsDataParserCallback(OnNewsDataParser callback) {
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	public void removeNewsDataParserCallback(OnNewsDataParser callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void callOnNewsParseError(JSONObject jsonData, Exception e) {
		// The list is copied under the lock and the callbacks are run outside it, so listeners can
		// safely unregister themselves during notification.
		ArrayList<OnNewsDataParser> list = new ArrayList<OnNewsDataParser>();
		synchronized (callbacks) {
			list.addAll(callbacks);
		}
		for (OnNewsDataParser callback : list) {
			callback.onNewsParseError(jsonData, e);
		}
	}

	/**
	 * Called once for each parse. The returned instance is filled in and handed back to the
	 * caller.
	 */
	protected abstract NewsData createNewsData();

	public NewsCreativeDataParser getCreativeDataParser() {
		return creativeDataParser;
	}

	public void setCreativeDataParser(NewsCreativeDataParser creativeDataParser) {
		this.creativeDataParser = creativeDataParser;
	}

}
