/*
 * Holds the news-specific fields of a promo creative on top of PromoCreativeData. toJson adds
 * these fields to the parent's JSON under short keys, and toString wraps the parent's text in a
 * news summary. In the shown code, NewsCreativeDataParser fills the id, app id, button text and
 * button type through the setters.
 */
package com.ixtenix.funnetworks.promo.news;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeData;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsCreativeData extends PromoCreativeData {

	private int newsId;
	private String buttonText;
	private NewsButtonType buttonType;
	private String advertisedAppId;
	private boolean isAdvertisedAppInstalled;

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();

		try {
			json.put("nwsId", newsId);
			json.put("btnTxt", buttonText);
			// buttonType must be non-null here, or a NullPointerException escapes, because the
			// catch below handles only JSONException. The parser always sets a non-null value.
			json.put("btnTyp", buttonType.toString());
			json.put("advAppId", advertisedAppId);
			// The installed flag is written only when true, so a missing "advAppIdInst" key means
			// not installed.
			if(isAdvertisedAppInstalled) {
				json.put("advAppIdInst", true);
			}

		} catch (JSONException e) {
			// A JSONException is rethrown unchecked, so a failed put reaches the caller instead of
			// returning a partial object.
			throw new RuntimeException(e);
		}

		return json;
	}

	@Override
	public String toString() {
		return String.format(
				"[NewsCreativeData: NewsId=%d, " +
						"ButtonText=%s, " +
						"ButtonType=%s, " +
						"AdvertisedAppId=%s, " +
						"IsAdvertisedAppInstalled=%b, " +
						"%s]",
				newsId,
				buttonText,
				buttonType,
				advertisedAppId,
				isAdvertisedAppInstalled,
				super.toString()
		);
	}

	public void setNewsId(int newsId) {
		this.newsId = newsId;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public NewsButtonType getButtonType() {
		return buttonType;
	}

	public void setButtonType(NewsButtonType buttonType) {
		this.buttonType = buttonType;
	}

	public String getAdvertisedAppId() {
		return advertisedAppId;
	}

	public void setAdvertisedAppId(String advertisedAppId) {
		this.advertisedAppId = advertisedAppId;
	}

	public boolean isAdvertisedAppInstalled() {
		return isAdvertisedAppInstalled;
	}

	public void setIsAdvertisedAppInstalled(boolean isAdvertisedAppInstalled) {
		this.isAdvertisedAppInstalled = isAdvertisedAppInstalled;
	}
}
