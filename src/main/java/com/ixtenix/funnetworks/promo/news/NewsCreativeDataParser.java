/*
 * Reads the news fields of each creative's JSON into a NewsCreativeData, after the parent parser
 * has filled the common creative fields. The button text arrives as Base64 and is decoded to a
 * UTF-8 string. The button type name is mapped to a NewsButtonType, with LILA used when the name
 * is empty or unknown. If the text cannot be decoded, the failure goes to the parent's registered
 * callbacks and the text is left null. The class is abstract, so a subclass is what gets created.
 */
package com.ixtenix.funnetworks.promo.news;

import android.util.Base64;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeData;
import com.ixtenix.funnetworks.promo.creative.PromoCreativeDataParser;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONObject;
import org.springframework.util.StringUtils;

public abstract class NewsCreativeDataParser extends PromoCreativeDataParser {

	private NewsButtonType defaultButtonType;

	public NewsCreativeDataParser() {
		defaultButtonType = NewsButtonType.LILA;
	}

	@Override
	public void parseCreativeData(PromoCreativeData creativeData,
								  JSONObject jsonData,
								  int creativeNo) {
		super.parseCreativeData(creativeData, jsonData, creativeNo);

		// The cast requires the caller to pass a NewsCreativeData; any other subclass throws
		// ClassCastException.
		NewsCreativeData newsCreativeData = (NewsCreativeData) creativeData;

		// The opt getters never throw on a missing key. They give 0 or an empty string, so a
		// missing "bT" becomes null text and a missing "bTy" becomes the default type.
		int newsId = jsonData.optInt("nID");
		String advertisedAppId = jsonData.optString("aAId");
		String buttonTextEncoded = jsonData.optString("bT");
		String buttonTypeString = jsonData.optString("bTy");

		String buttonText = parseButtonText(buttonTextEncoded, jsonData);
		NewsButtonType buttonType = parseButtonType(buttonTypeString, defaultButtonType);

		newsCreativeData.setNewsId(newsId);
		newsCreativeData.setAdvertisedAppId(advertisedAppId);
		newsCreativeData.setButtonText(buttonText);
		newsCreativeData.setButtonType(buttonType);
	}

	protected String parseButtonText(String buttonTextEncoded, JSONObject jsonData) {
		// Null, empty and whitespace-only input all return null without any error callback.
		if (!StringUtils.hasText(buttonTextEncoded)) {
			return null;
		}

		try {
			// Decoding errors, such as invalid Base64, are caught below. As an example, "SGk="
			// decodes to the bytes of "Hi".
			byte[] buttonTextBytes = Base64.decode(buttonTextEncoded, Base64.DEFAULT);
			String buttonText = new String(buttonTextBytes, Charset.forName("UTF-8"));

			return buttonText;

		} catch (Exception e) {
			callOnButtonTextParseError(jsonData, e);
			return null;
		}
	}

	/**
	 * Matching is exact and case-sensitive, so "Blue" falls to the default, while "blue" gives
	 * BLUE.
	 */
	protected NewsButtonType parseButtonType(String buttonTypeString, NewsButtonType defaultButtonType) {
		if (buttonTypeString == null) {
			return defaultButtonType;
		}

		switch (buttonTypeString) {
			case "sky":
				return NewsButtonType.SKY;
			case "blue":
				return NewsButtonType.BLUE;
			case "bluewhite":
				return NewsButtonType.BLUE_WHITE;
			case "bluegradient":
				return NewsButtonType.BLUE_GRADIENT;
			case "bluered":
				return NewsButtonType.BLUE_RED;
			case "deepblue":
				return NewsButtonType.DEEP_BLUE;
			case "darkblue":
				return NewsButtonType.DARK_BLUE;
			case "navyblue":
				return NewsButtonType.NAVY_BLUE;

			case "pink":
				return NewsButtonType.PINK;
			case "pinkwhite":
				return NewsButtonType.PINK_WHITE;

			case "lila":
				return NewsButtonType.LILA;
			case "violet":
				return NewsButtonType.VIOLET;
			case "violetwhite":
				return NewsButtonType.VIOLET_WHITE;

			case "red":
				return NewsButtonType.RED;
			case "lightred":
				return NewsButtonType.LIGHT_RED;
			case "bordeaux":
				return NewsButtonType.BORDEAUX;
			case "wine":
				return NewsButtonType.WINE;

			case "yellow":
				return NewsButtonType.YELLOW;
			case "gold":
				return NewsButtonType.GOLD;

			case "white":
				return NewsButtonType.WHITE;
			case "whitered":
				return NewsButtonType.WHITE_RED;
			case "whiteblack":
				return NewsButtonType.WHITE_BLACK;

			case "grey":
				return NewsButtonType.GREY;

			case "orange":
				return NewsButtonType.ORANGE;

			case "green":
				return NewsButtonType.GREEN;
			case "tomgreen":
				return NewsButtonType.TOM_GREEN;

			case "black":
				return NewsButtonType.BLACK;

			// "nobutton" maps to its own NO_BUTTON value, not to null, so callers always receive a
			// non-null type when the default is non-null.
			case "nobutton":
				return NewsButtonType.NO_BUTTON;

			default:
				return defaultButtonType;
		}
	}

	private void callOnButtonTextParseError(JSONObject jsonData, Exception e) {
		// The callbacks are copied under the lock and called outside it, so a callback can add or
		// remove listeners during notification without a concurrent modification error.
		ArrayList<OnCreativeDataParser> list = new ArrayList<OnCreativeDataParser>();
		synchronized (callbacks) {
			list.addAll(callbacks);
		}
		for (OnCreativeDataParser callback : list) {
			callback.onButtonTextParseError(jsonData, e);
		}
	}
}
