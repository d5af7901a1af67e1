/*
 * Turns a JSON array of promo entries into PromoCreativeData objects and drops the entries that
 * fail. For each element the list method gets a fresh object from the subclass through
 * createCreativeData, fills it with the per-entry parseCreativeData, and checks it with
 * validateCreativeData. It keeps the object only if none of these throws; otherwise the entry and
 * the exception go to every registered OnCreativeDataParser. The callback list is guarded by its
 * own lock, and error delivery runs over a copy of it.
 */
package com.ixtenix.funnetworks.promo.creative;

import com.ixtenix.funnetworks.promo.news.OnCreativeDataParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Contains the common logic for a {@link PromoCreativeDataParser}. For core
 * fields there is an api exposed, but for extended fields
 * the specific parser needs to be overridden.
 */
abstract public class PromoCreativeDataParser {


	/**
	 * Public and mutable; parseImagePosition returns these when an entry's position is missing or
	 * not recognised.
	 */
	public PromoCreativeImagePosition defaultBackgroundImagePosition = PromoCreativeImagePosition.TOP;
	public PromoCreativeImagePosition defaultOverlayImagePosition = PromoCreativeImagePosition.TOP;

	protected abstract PromoCreativeData createCreativeData();
	
	protected final List<OnCreativeDataParser> callbacks = new ArrayList<OnCreativeDataParser>();


	public List<PromoCreativeData> parseCreativeData(JSONArray entries) {
		// Returns null, not an empty list, for null or empty input, while a non-empty array whose
		// entries all fail yields an empty list, so callers must handle both.
		if (entries == null || entries.length() == 0) {
			return null;
		}
		
		List<PromoCreativeData> creatives = new ArrayList<PromoCreativeData>(entries.length());
		for (int i=0; i<entries.length(); i++) {
			PromoCreativeData promo = createCreativeData();
			// Declared outside the try so the error callback receives it; it is still null when
			// getJSONObject throws because the element is not an object.
			JSONObject entry = null;
			try {
				entry = entries.getJSONObject(i);
				// Positions count failed entries too: if the second element fails, the third still
				// gets position 3.
				parseCreativeData(promo, entry, i+1);
				
				validateCreativeData(promo);
				
				creatives.add(promo);
			} catch (Exception e) {
				callOnCreativeParseError(entry, e);
			}
		}
		
		return creatives;
	}
	


	/**
	 * Reads the core fields of one entry into the given promo. Subclasses
	 * override this to read their extended fields as well.
	 */
	public void parseCreativeData(PromoCreativeData promo, JSONObject entry, int pos) {
		// optString gives "" and optLong gives 0 for a missing key, so absent fields arrive empty
		// instead of null, and a missing position reaches the default branch of
		// parseImagePosition.
		String id = entry.optString("id");
		long ts = entry.optLong("ts");
		String backgroundImageUrl = entry.optString("bIU");
		String backgroundImagePosition = entry.optString("bIP");
		String overlayImageUrl = entry.optString("oIU");
		String overlayImagePosition = entry.optString("oIP");
		String iurl = entry.optString("iU");
		String curl = entry.optString("cU");
		String aurl = entry.optString("aU");
		
		PromoCreativeImagePosition bip = parseImagePosition(backgroundImagePosition,  defaultBackgroundImagePosition);
		PromoCreativeImagePosition oip = parseImagePosition(overlayImagePosition,  defaultOverlayImagePosition);
		
		
		promo.setRawData(entry);
		promo.setId(id);
		promo.setPosition(pos);

		// A ts of 0 leaves the timestamp unset, and validateCreativeData then rejects the entry.
		if (ts != 0) {
			promo.setTimestamp(new Date(ts));
		}
			
		promo.setBackgroundImageUrl(backgroundImageUrl);
		promo.setBackgroundImagePosition(bip);
		
		promo.setOverlayImageUrl(overlayImageUrl);
		promo.setOverlayImagePosition(oip);
		
		promo.setImpressionUrl(iurl);
		promo.setClickUrl(curl);
		promo.setActionUrl(aurl);
		
	}

	/**
	 * Matching is exact and case-sensitive, so "Top" or "TOP" falls back to defaultValue, as does
	 * any unknown value.
	 */
	protected PromoCreativeImagePosition parseImagePosition(String position, PromoCreativeImagePosition defaultValue) {
		if (position == null) return defaultValue;
		
		
		PromoCreativeImagePosition r;
		switch (position) {
			case "top":
				r = PromoCreativeImagePosition.TOP;
				break;
			case "center":
				r = PromoCreativeImagePosition.CENTER;
				break;
			case "bottom":
				r = PromoCreativeImagePosition.BOTTOM;
				break;
			default:
				r = defaultValue;						
		}
		
		return r;
	}

	/**
	 * Example implementation:
	 * 
	 * <pre>
	 * 
	 * Assert.notNull(promo.getTimestamp(), "timestamp must be defined");
	 * Assert.hasText(promo.getBackgroundImageUrl(), "backgroundImageUrl must not be empty");
	 * ...
	 * </pre>
	 */
	public void validateCreativeData(PromoCreativeData promo) {
		// Spring's Assert throws IllegalArgumentException, which the list method catches and
		// reports. Overlay, impression and action URLs stay optional, while "" fails the hasText
		// checks for id, background URL and click URL.
		Assert.notNull(promo.getTimestamp(), "timestamp must be defined");
		Assert.hasText(promo.getBackgroundImageUrl(), "backgroundImageUrl must not be empty");
		Assert.hasText(promo.getId(), "id must not be empty");
		
		Assert.hasText(promo.getClickUrl(), "clickUrl must not be empty");
	}

	// events
	
	public void addCreativeDataParserCallback(OnCreativeDataParser callback) {
		synchronized (callbacks) {
			// The same list serves as the lock for add, remove and the copy taken before
			// notifying. Adding a callback twice registers it twice, and ArrayList.remove drops
			// only the first match.
			callbacks.add(callback);
		}
	}

	public void removeCreativeDataParserCallback(OnCreativeDataParser callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	
	private void callOnCreativeParseError(JSONObject entry, Exception e) {
		// The copy is taken under the lock and the callbacks run outside it on the parsing thread,
		// so a callback can add or remove listeners without a ConcurrentModificationException.
		List<OnCreativeDataParser> syncCallbacks = new ArrayList<OnCreativeDataParser>();
		synchronized (callbacks) {
			syncCallbacks.addAll(callbacks);
		}

		for (OnCreativeDataParser callback : syncCallbacks) {
			callback.onCreativeParseError(entry, e);
		}
	}
}
