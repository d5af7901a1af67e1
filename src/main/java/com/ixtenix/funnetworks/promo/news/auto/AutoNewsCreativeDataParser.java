/*
 * Supplies the creative factory of the shared news creative parser for automatic news: each parsed
 * creative starts as a plain NewsCreativeData, without the button image URL that manual creatives
 * carry.
 */
package com.ixtenix.funnetworks.promo.news.auto;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeData;
import com.ixtenix.funnetworks.promo.news.NewsCreativeData;
import com.ixtenix.funnetworks.promo.news.NewsCreativeDataParser;

/**
 * Parses the creatives of the automatic news.
 */
public class AutoNewsCreativeDataParser extends NewsCreativeDataParser {

	@Override
	protected PromoCreativeData createCreativeData() {
		return new NewsCreativeData();
	}
}
