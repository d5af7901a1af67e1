package com.ixtenix.funnetworks.promo.news;

import org.json.JSONObject;

/**
 * Hears the errors of a creative data parser.
 */
public interface OnCreativeDataParser {

	/**
	 * The listener gets the JSON that failed, so it can report the input along with the error.
	 */
	void onCreativeParseError(JSONObject jsonObject, Exception exception);

	void onButtonTextParseError(JSONObject jsonObject, Exception exception);
}
