/*
 * Holds one promo entry: an id, its 1-based place in the parsed list, a timestamp, background and
 * overlay image URLs with their positions, impression, click and action URLs, and the JSON object
 * it was read from. PromoCreativeDataParser fills it through the setters. toJson writes the fields
 * under keys that differ from the parser's input keys (bckImgUrl instead of bIU, for example), so
 * its output cannot be fed back to the parser.
 */
package com.ixtenix.funnetworks.promo.creative;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Includes data for one promo.
 */
public class PromoCreativeData {

	private String id;
	/**
	 * Set by the parser to the entry's index plus one, so the first array element has position 1.
	 */
	private int position;
	/**
	 * Stays null when the source entry had no ts or a ts of 0; the parser's validation rejects
	 * such entries.
	 */
	private Date timestamp;
	private String backgroundImageUrl;
	private PromoCreativeImagePosition backgroundImagePosition;
	private String overlayImageUrl;
	private PromoCreativeImagePosition overlayImagePosition;
	private String impressionUrl;
	private String clickUrl;
	private String actionUrl;
	/**
	 * The source entry is kept as it came in, but toJson and toString do not include it.
	 */
	private JSONObject rawData;
	
	
	public JSONObject toJson () {
		JSONObject jsonData = new JSONObject();
		try {						
			jsonData.put("id", id);
			// Needs timestamp and both image positions to be non-null, or a NullPointerException
			// escapes instead of a JSONException. The time is written as milliseconds since the
			// epoch.
			jsonData.put("ts", timestamp.getTime());
			jsonData.put("bckImgUrl", backgroundImageUrl);
			jsonData.put("bckImgPos", backgroundImagePosition.toString());
			jsonData.put("ovrImgUrl", overlayImageUrl);
			jsonData.put("ovrImgPos", overlayImagePosition.toString());			
			jsonData.put("impUrl", impressionUrl);
			jsonData.put("clkUrl", clickUrl);
			jsonData.put("actUrl", actionUrl);
			jsonData.put("pos", position);
		}
		catch (JSONException e) {
			// Wrapped as unchecked so that toJson callers need no throws clause.
			throw new RuntimeException(e);
		}
		
		return jsonData;
	}	
	
	@Override
	public String toString() {
		// Also calls timestamp.toString(), so the same non-null timestamp is required.
		return String.format("[PromoCreativeData: id=%s, position=%d, timestamp=%s, " +
				"backgroundImageUrl=%s, backgroundImagePosition=%s, " +
				"overlayImageUrl=%s, overlayImagePosition=%s," +
				" impressionUrl=%s, clickUrl=%s, actionUrl=%s]",
				id, position, timestamp.toString(), 
				backgroundImageUrl, backgroundImagePosition,
				overlayImageUrl, overlayImagePosition,
				impressionUrl, clickUrl, actionUrl);
	}

	public void setRawData(JSONObject rawData) {
		this.rawData = rawData;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}

	public void setBackgroundImageUrl(String backgroundImageUrl) {
		this.backgroundImageUrl = backgroundImageUrl;
	}

	public PromoCreativeImagePosition getBackgroundImagePosition() {
		return backgroundImagePosition;
	}

	public void setBackgroundImagePosition(
			PromoCreativeImagePosition backgroundImagePosition) {
		this.backgroundImagePosition = backgroundImagePosition;
	}

	public String getOverlayImageUrl() {
		return overlayImageUrl;
	}

	public void setOverlayImageUrl(String overlayImageUrl) {
		this.overlayImageUrl = overlayImageUrl;
	}

	public PromoCreativeImagePosition getOverlayImagePosition() {
		return overlayImagePosition;
	}

	public void setOverlayImagePosition(
			PromoCreativeImagePosition overlayImagePosition) {
		this.overlayImagePosition = overlayImagePosition;
	}

	public String getImpressionUrl() {
		return impressionUrl;
	}

	public void setImpressionUrl(String impressionUrl) {
		this.impressionUrl = impressionUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}		
}
