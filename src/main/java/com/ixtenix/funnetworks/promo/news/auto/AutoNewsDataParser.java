package com.ixtenix.funnetworks.promo.news.auto;

import com.ixtenix.funnetworks.promo.news.NewsData;
import com.ixtenix.funnetworks.promo.news.NewsDataParser;

/**
 * Parses the automatic news block of the grid (pc.nC).
 */
public class AutoNewsDataParser extends NewsDataParser {

	/**
	 * Auto news adds no fields, so the plain NewsData is enough.
	 */
	@Override
	protected NewsData createNewsData() {
		return new NewsData();
	}
}
