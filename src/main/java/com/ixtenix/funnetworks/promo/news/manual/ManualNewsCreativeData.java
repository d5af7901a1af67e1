/*
 * Adds a button image URL to news creative data and writes it into the JSON form under btnImgUrl,
 * next to the parent's fields.
 */
package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.funnetworks.promo.news.NewsCreativeData;

import org.json.JSONException;
import org.json.JSONObject;

public class ManualNewsCreativeData extends NewsCreativeData {
	
	private String buttonImageUrl;
	
	

	@Override
	public JSONObject toJson() {
		JSONObject newJson = super.toJson();
		
		try {
			// On JSONException the trace is printed and the parent's JSON is returned without this
			// key.
			newJson.put("btnImgUrl", buttonImageUrl);
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		return newJson;
	}
	
	
	@Override
	public String toString() {
		return String.format("[ManualNewsCreativeData: ButtonImageUrl=%s, %s]", buttonImageUrl, super.toString());
	}
	
	
	public String getButtonImageUrl() {
		return buttonImageUrl;
	}
	
	public void setButtonImageUrl(String url) {
		buttonImageUrl = url;
	}
	
	
}
