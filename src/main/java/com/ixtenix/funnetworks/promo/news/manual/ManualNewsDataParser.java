package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeData;
import com.ixtenix.funnetworks.promo.news.NewsData;
import com.ixtenix.funnetworks.promo.news.NewsDataParser;

import java.util.List;

import org.json.JSONObject;

/**
 * Parses the manual news block of the grid (pc.gC): the news fields and its show policy ("sP":
 * "next" rotates the creatives; anything else always shows the first).
 */
public class ManualNewsDataParser extends NewsDataParser {

	@Override
	protected NewsData createNewsData() {
		return new ManualNewsData();
	}

	@Override
	protected void parseData(NewsData newsData, JSONObject jsonData, List<PromoCreativeData> creatives) {
		// Only the exact lower-case "next" selects NEXT. A missing "sP" or any other value, such
		// as "Next", gives NONE.
		super.parseData(newsData, jsonData, creatives);
		((ManualNewsData) newsData).setShowPolicy(
				"next".equals(jsonData.optString("sP")) ? ManualNewsShowPolicy.NEXT : ManualNewsShowPolicy.NONE);
	}
}
