/*
 * Specialises PromoCreativeHandler for news creatives. The constructor accepts only
 * NewsCreativeData, and getNewsCreativeData casts the stored creative back to that type for
 * callers that need the news fields.
 */
package com.ixtenix.funnetworks.promo.news;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeHandler;
import com.ixtenix.funnetworks.promo.creative.image.PromoCreativeImageHandlerPool;

public class NewsCreativeHandler extends PromoCreativeHandler {

	public NewsCreativeHandler(NewsCreativeData newsCreativeData,
							   PromoCreativeImageHandlerPool creativeImageHandlerPool,
							   String creativeFileCachePath) {
		super(newsCreativeData, creativeImageHandlerPool, creativeFileCachePath);
	}

	public NewsCreativeData getNewsCreativeData() {
		return (NewsCreativeData) super.getCreativeData();
	}
}
