package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeData;
import com.ixtenix.funnetworks.promo.news.NewsCreativeDataParser;

import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Parses the creatives of the manual news: the news fields and the button image URL ("btIU"),
 * which each creative must have.
 */
public class ManualNewsCreativeDataParser extends NewsCreativeDataParser {

	@Override
	protected PromoCreativeData createCreativeData() {
		return new ManualNewsCreativeData();
	}

	@Override
	public void parseCreativeData(PromoCreativeData creativeData, JSONObject jsonData, int creativeNo) {
		// The base fields are filled first. The cast holds only for creatives made by
		// createCreativeData here.
		super.parseCreativeData(creativeData, jsonData, creativeNo);
		((ManualNewsCreativeData) creativeData).setButtonImageUrl(jsonData.optString("btIU"));
	}

	@Override
	public void validateCreativeData(PromoCreativeData promo) {
		super.validateCreativeData(promo);
		// Assert.hasText throws IllegalArgumentException on null, empty or whitespace-only text,
		// so a creative without a button image fails validation.
		Assert.hasText(((ManualNewsCreativeData) promo).getButtonImageUrl(), "buttonImageUrl must not be empty");
	}
}
