/*
 * Adds a show policy to news data and writes it into the JSON form as its string value under
 * shwPlcy.
 */
package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.funnetworks.promo.news.NewsData;

import org.json.JSONException;
import org.json.JSONObject;

public class ManualNewsData extends NewsData {
	
	private ManualNewsShowPolicy showPolicy;
	
	
	@Override
	public JSONObject toJson() {
		JSONObject newJson = super.toJson();
		
		try {
			// showPolicy must be set first; a null policy throws NullPointerException, which the
			// JSONException catch does not handle.
			newJson.put("shwPlcy", showPolicy.toString());
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		return newJson;
	}
	
	
	@Override
	public String toString() {
		return String.format("[ManualNewsData: ShowPolicy=%s, %s]", showPolicy, super.toString());
	}
	
	
	public ManualNewsShowPolicy getShowPolicy() {
		return showPolicy;
	}
	
	public void setShowPolicy(ManualNewsShowPolicy pol) {
		showPolicy = pol;
	}
	
}
