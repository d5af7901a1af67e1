package com.ixtenix.funnetworks.promo.news;

import org.json.JSONObject;

/**
 * Hears the errors of a news data parser.
 */
public interface OnNewsDataParser {

	/**
	 * The listener gets the JSON that failed, so it can report the input along with the error.
	 */
	void onNewsParseError(JSONObject jsonObject, Exception exception);
}
