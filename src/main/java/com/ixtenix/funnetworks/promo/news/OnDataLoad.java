package com.ixtenix.funnetworks.promo.news;

import java.util.Date;

import org.json.JSONObject;

/**
 * Told each time a grid with a valid timestamp is loaded.
 */
public interface OnDataLoad {

	/**
	 * Only called when the grid's timestamp is valid, so dataTime is set.
	 */
	void onDataLoad(JSONObject json, Date dataTime, boolean freshData);
}
