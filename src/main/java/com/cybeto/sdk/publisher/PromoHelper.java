/*
 * Keeps a JSON map of app-to-app promo connections in multi-process shared preferences and shares
 * it with other apps by broadcast. The stored object is keyed by package name, and each value
 * holds "appId" (the app it points to, or "rejected"), "appName" and "er". Each mutating method
 * parses the whole string, changes one key, commits it back, then calls sendPromoData with no
 * target so the full map goes out. updatePromoData is the receiving side: it merges incoming
 * "connections" and answers requests. A separate flag store records whether any data has arrived
 * since the first request.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.content.Intent;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoHelper {

	/**
	 * Templates with a single %s, filled with the given pubId by getIconUrl and getVcIconUrl.
	 */
	private static final String CDN_ICON = "http://cdn.promo-assets.example/gw/%s_icon.png";
	private static final String CDN_VCICON = "http://cdn.promo-assets.example/gw/%s_vc.png";

	/**
	 * Used both as the preferences file name and as the single key inside it that holds the
	 * serialized map.
	 */
	private static final String PREF_PROMO_DATA = "bee7PromoData";


	public static String getIconUrl(String pubId) {
		return String.format(CDN_ICON, pubId);
	}

	public static String getVcIconUrl(String pubId) {
		return String.format(CDN_VCICON, pubId);
	}

	/**
	 * Remote entries overwrite local entries with the same key, and local keys missing remotely
	 * are kept. For example, local {A:{appId:B}} merged with connections {C:{appId:A}} gives
	 * {A:{appId:B}, C:{appId:A}}.
	 */
	public static void updatePromoData(Context context, JSONObject remotePromoData) {
		try {
			if (context != null && remotePromoData != null) {
				Logger.debug("PromoHelper", "Updating promo data {0}", remotePromoData);
				// Runs before any parsing, so hasRequestedPromoData reports true even if the merge
				// below fails.
				setRequestedPromoData(context);
				JSONObject localPromoData;
				String localPromoDataStr = context
					.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode())
					.getString(PREF_PROMO_DATA, "");
				Logger.debug("PromoHelper", "Locale promo data {0}", localPromoDataStr);
				if (Utils.hasText(localPromoDataStr)) {
					localPromoData = new JSONObject(localPromoDataStr);
				} else {
					localPromoData = new JSONObject();
				}
				JSONObject connetionsData = remotePromoData.optJSONObject("connections");
				if (connetionsData != null) {
					Iterator<String> iterator = connetionsData.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						// getJSONObject throws if a value is not an object; the catch then skips
						// the commit, so nothing from this message is saved.
						localPromoData.put(key, connetionsData.getJSONObject(key));
					}
					// Writes only when the message carried connections; a bare request leaves
					// storage untouched.
					context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode())
						.edit()
						.putString(PREF_PROMO_DATA, localPromoData.toString())
						.commit();
				}
				String replyToApp = remotePromoData.optString("sender", "");
				boolean request = remotePromoData.optBoolean("request", false);
				// Replies only to an explicit request with a sender, and the reply passes
				// request=false so the two apps do not keep asking each other.
				if (request && Utils.hasText(replyToApp)) {
					sendPromoData(context, replyToApp, false);
				}
			}
		} catch (JSONException e) {
			Logger.debug("PromoHelper", e, "Failed to parse local data");
		} catch (Exception e) {
			Logger.debug("PromoHelper", e, "Failed to update local data");
		}
	}

	/**
	 * Wraps the stored map under "connections", adds this package as "sender", and adds "request"
	 * only when it is true.
	 */
	public static void sendPromoData(Context context, String app, boolean request) {
		try {
			if (context != null) {
				String localPromoDataStr = context
					.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode())
					.getString(PREF_PROMO_DATA, "");
				Logger.debug("PromoHelper", "Sending promo data {0} {1} {2}", app, request,
					localPromoDataStr);
				JSONObject localPromoData = new JSONObject();
				if (Utils.hasText(localPromoDataStr)) {
					// With nothing stored, "connections" is omitted and the receiver's
					// optJSONObject yields null, so nothing is merged there.
					localPromoData.put("connections", new JSONObject(localPromoDataStr));
				}
				localPromoData.put("sender", context.getPackageName());
				if (request) {
					localPromoData.put("request", true);
				}
				Intent intent = new Intent();
				// A null or blank app leaves the broadcast open to every receiver of the action;
				// otherwise it is limited to that package.
				if (Utils.hasText(app)) {
					intent.setPackage(app);
				}
				intent.setAction("com.cybeto.action.REWARD");
				intent.putExtra("promoData", localPromoData.toString());
				context.sendBroadcast(intent);
			}
		} catch (JSONException e) {
			Logger.debug("PromoHelper", e, "Failed to prepare local data");
		} catch (Exception e) {
			Logger.debug("PromoHelper", e, "Failed to send local data");
		}
	}

	/**
	 * True when appId's entry points to this app and this app's own entry does not point back to
	 * appId. With own package P, {X:{appId:P}} gives true; adding {P:{appId:X}} makes it false.
	 * Only JSONException is caught, so a null context throws out of the method.
	 */
	public static boolean hasPendingClick(Context context, String appId) {
		boolean result = false;
		try {
			JSONObject localPromoData;
			String localPromoDataStr = context
				.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode())
				.getString(PREF_PROMO_DATA, "");
			if (Utils.hasText(localPromoDataStr)) {
				localPromoData = new JSONObject(localPromoDataStr);
				if (localPromoData.has(appId)) {
					JSONObject info = localPromoData.getJSONObject(appId);
					result = context.getPackageName().equals(info.optString("appId", ""));
					if (result && localPromoData.has(context.getPackageName())) {
						result = !appId.equals(localPromoData
							.getJSONObject(context.getPackageName()).optString("appId", ""));
					}
				}
			}
		} catch (JSONException e) {
			Logger.debug("PromoHelper", e, "Failed to load promo data");
		}
		Logger.debug("PromoHelper", "Has pending click {0} {1}", appId, result);
		return result;
	}

	/**
	 * Decides whether appId is linked to this app and, when request is true, may claim the link.
	 * Every write is committed and broadcast before returning true.
	 */
	public static boolean isAppConnected(Context context, String appId, String appName,
		boolean request, float exchangeRate) {
		boolean result = false;
		if (!Utils.hasText(appId)) {
			return result;
		}
		try {
			JSONObject localPromoData;
			String localPromoDataStr = context
				.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode())
				.getString(PREF_PROMO_DATA, "");
			if (Utils.hasText(localPromoDataStr)) {
				localPromoData = new JSONObject(localPromoDataStr);
			} else {
				localPromoData = new JSONObject();
			}
			// An existing entry wins over creating a new one; its target decides which branch
			// below runs.
			if (localPromoData.has(appId)) {
				JSONObject info = localPromoData.getJSONObject(appId);
				String connectedApp = info.optString("appId", "");
				result = context.getPackageName().equals(connectedApp);
				if (result && localPromoData.has(context.getPackageName())) {
					result = !appId.equals(localPromoData
						.getJSONObject(context.getPackageName()).optString("appId", ""));
					// Both entries point at each other, so appId's entry is overwritten with
					// "rejected", stored and broadcast, and the result stays false.
					if (!result) {
						info = localPromoData.getJSONObject(appId);
						info.put("appId", "rejected");
						localPromoData.put(appId, info);
						context
							.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode())
							.edit()
							.putString(PREF_PROMO_DATA, localPromoData.toString())
							.commit();
						sendPromoData(context, null, false);
					}
				} else if (!result && "rejected".equals(connectedApp) && request) {
					info = localPromoData.optJSONObject(context.getPackageName());
					if (info == null || !appId.equals(info.optString("appId", ""))) {
						info = new JSONObject();
						info.put("appId", context.getPackageName());
						info.put("appName", appName);
						info.put("er", exchangeRate);
						localPromoData.put(appId, info);
						context
							.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode())
							.edit()
							.putString(PREF_PROMO_DATA, localPromoData.toString())
							.commit();
						sendPromoData(context, null, false);
						result = true;
					}
				}
			} else {
				// true when this app is already connected to the given app
				boolean connectedBack = localPromoData.has(context.getPackageName());
				if (connectedBack) {
					connectedBack = appId.equals(
						localPromoData.getJSONObject(context.getPackageName()).optString("appId", ""));
				}
				// No entry for appId yet: a new claim {appId: this package, appName, er} is
				// written only when requested and this app does not already point to appId.
				if (request) {
					if (!connectedBack) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("appId", context.getPackageName());
						jsonObject.put("appName", appName);
						jsonObject.put("er", exchangeRate);
						localPromoData.put(appId, jsonObject);
						context
							.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode())
							.edit()
							.putString(PREF_PROMO_DATA, localPromoData.toString())
							.commit();
						sendPromoData(context, null, false);
						result = true;
					}
				}
			}
		} catch (JSONException e) {
			Logger.debug("PromoHelper", e, "Failed to load promo data");
		} catch (Exception e) {
			Logger.debug("PromoHelper", e, "Failed to check if app is connected");
		}
		Logger.debug("PromoHelper", "Is app connected {0} {1} {2}", appId, request, result);
		return result;
	}

	/**
	 * Records under appId that its offer was clicked from this app, replacing any existing entry.
	 * It refuses and returns false when this app's own entry already points to appId, which is the
	 * link in the opposite direction.
	 */
	public static boolean markOfferClick(Context context, String appId, String appName, float exchangeRate) {
		boolean result = false;
		if (!Utils.hasText(appId)) {
			return result;
		}
		try {
			JSONObject localPromoData;
			String localPromoDataStr = context
				.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode())
				.getString(PREF_PROMO_DATA, "");
			if (Utils.hasText(localPromoDataStr)) {
				localPromoData = new JSONObject(localPromoDataStr);
			} else {
				localPromoData = new JSONObject();
			}
			if (localPromoData.has(context.getPackageName())) {
				result = appId.equals(
						localPromoData.getJSONObject(context.getPackageName())
								.optString("appId", ""));
				if (result) {
					Logger.debug("PromoHelper", "Mark offer clicked failed");
					return false;

				}
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("appId", context.getPackageName());
			jsonObject.put("appName", appName);
			// The float widens to double, so 1.1f is stored as 1.100000023841858.
			jsonObject.put("er", exchangeRate);
			localPromoData.put(appId, jsonObject);
			context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).edit()
					.putString(PREF_PROMO_DATA, localPromoData.toString())
					.commit();
			Logger.debug("PromoHelper", "Mark app connected {0} ", appId);
			sendPromoData(context, null, false);
			result = true;
		} catch (JSONException e) {
			Logger.debug("PromoHelper", e, "Failed to load promo data");
		} catch (Exception e) {
			Logger.debug("PromoHelper", e, "Failed to check if app is connected");
		}

		return result;
	}

	/**
	 * Writes this app's own entry as "rejected" only when it has no entry yet; an existing entry,
	 * whether connected or already rejected, is left unchanged.
	 */
	public static void markOfferRejected(Context context) {
		try {
			JSONObject localPromoData;
			String localPromoDataStr = context
				.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode())
				.getString(PREF_PROMO_DATA, "");
			if (Utils.hasText(localPromoDataStr)) {
				localPromoData = new JSONObject(localPromoDataStr);
			} else {
				localPromoData = new JSONObject();
			}
			if (localPromoData.has(context.getPackageName())) {
				String connectApp = localPromoData.getJSONObject(context.getPackageName()).optString("appId",
						"");
				if ("rejected".equals(connectApp)) {
					Logger.debug("PromoHelper", "Mark offer rejected done before");
				} else {
					Logger.debug("PromoHelper", "Mark offer rejected failed");
				}
				return;
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("appId", "rejected");
			jsonObject.put("appName", "");
			jsonObject.put("er", 0);
			localPromoData.put(context.getPackageName(), jsonObject);
			context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).edit()
					.putString(PREF_PROMO_DATA, localPromoData.toString())
					.commit();
			Logger.debug("PromoHelper", "Mark app rejected");
			sendPromoData(context, null, false);
		} catch (JSONException e) {
			Logger.debug("PromoHelper", e, "Failed to load promo data");
		} catch (Exception e) {
			Logger.debug("PromoHelper", e, "Failed to mark app rejected");
		}
	}

	/**
	 * Overwrites this app's own entry with appId unconditionally, unlike markOfferClick, which
	 * checks first.
	 */
	public static void markOfferConnected(Context context, String appId, String appName, float exchangeRate) {
		if (!Utils.hasText(appId)) {
			return;
		}
		try {
			JSONObject localPromoData;
			String localPromoDataStr = context
				.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode())
				.getString(PREF_PROMO_DATA, "");
			if (Utils.hasText(localPromoDataStr)) {
				localPromoData = new JSONObject(localPromoDataStr);
			} else {
				localPromoData = new JSONObject();
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("appId", appId);
			jsonObject.put("appName", appName);
			jsonObject.put("er", exchangeRate);
			localPromoData.put(context.getPackageName(), jsonObject);
			context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).edit()
					.putString(PREF_PROMO_DATA, localPromoData.toString())
					.commit();
			Logger.debug("PromoHelper", "Mark app connected {0}", appId);
			sendPromoData(context, null, false);
		} catch (JSONException e) {
			Logger.debug("PromoHelper", e, "Failed to load promo data");
		} catch (Exception e) {
			Logger.debug("PromoHelper", e, "Failed to mark app rejected");
		}
	}

	/**
	 * Collects every entry whose "appId" equals this package, meaning the apps that point to this
	 * one.
	 */
	public static Map<String, JSONObject> getConnectedApps(Context context) {
		Map<String, JSONObject> result = new HashMap<>(0);
		try {
			JSONObject localPromoData;
			String localPromoDataStr = context
				.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode())
				.getString(PREF_PROMO_DATA, "");
			if (Utils.hasText(localPromoDataStr)) {
				localPromoData = new JSONObject(localPromoDataStr);
			} else {
				return result;
			}
			if (localPromoData.length() > 0) {
				String currentAppId = context.getPackageName();
				Iterator<String> iterator = localPromoData.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONObject info = localPromoData.getJSONObject(key);
					// getString throws when an entry lacks "appId"; the loop then stops and the
					// entries gathered so far are still returned, because result is never cleared.
					if (currentAppId.equals(info.getString("appId"))) {
						result.put(key, info);
					}
				}
			}
		} catch (JSONException e) {
			Logger.debug("PromoHelper", e, "Failed to load promo data");
		} catch (Exception e) {
			Logger.debug("PromoHelper", e, "Failed to get connected apps");
		}
		Logger.debug("PromoHelper", "Connected apps {0} ", result);
		return result;
	}


	/**
	 * Returns the app that appId's entry points to, or null when the entry is missing, its target
	 * is empty, or it is "rejected".
	 */
	public static String getConnectionAppId(Context context, String appId) {
		if (!Utils.hasText(appId)) {
			return null;
		}
		try {
			JSONObject localPromoData;
			String localPromoDataStr = context
				.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode())
				.getString(PREF_PROMO_DATA, "");
			if (Utils.hasText(localPromoDataStr)) {
				localPromoData = new JSONObject(localPromoDataStr);
			} else {
				localPromoData = new JSONObject();
			}
			if (localPromoData.has(appId)) {
				JSONObject info = localPromoData.getJSONObject(appId);
				String pubId = info.optString("appId", "");
				Logger.debug("PromoHelper", "Connection pub id {0}", pubId);
				return Utils.hasText(pubId) && !"rejected".equals(pubId) ? pubId : null;
			}
		} catch (JSONException e) {
			Logger.debug("PromoHelper", e, "Failed to load promo data");
		} catch (Exception e) {
			Logger.debug("PromoHelper", e, "Failed to check if app is connected");
		}
		return null;
	}

	/**
	 * Returns the stored "er" as a double, or 0 when appId is blank, has no entry, or the data
	 * cannot be parsed.
	 */
	public static double getExchangeRate(Context context, String appId) {
		if (!Utils.hasText(appId)) {
			return 0;
		}
		try {
			JSONObject localPromoData;
			String localPromoDataStr = context
				.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode())
				.getString(PREF_PROMO_DATA, "");
			if (Utils.hasText(localPromoDataStr)) {
				localPromoData = new JSONObject(localPromoDataStr);
			} else {
				localPromoData = new JSONObject();
			}
			if (localPromoData.has(appId)) {
				JSONObject info = localPromoData.getJSONObject(appId);
				return info.optDouble("er", 0);
			}
		} catch (JSONException e) {
			Logger.debug("PromoHelper", e, "Failed to load promo data");
		} catch (Exception e) {
			Logger.debug("PromoHelper", e, "Failed to check if app is connected");
		}
		return 0;
	}

	/**
	 * On the first call the flag key is absent: a request is broadcast to all receivers, false is
	 * stored, and false is returned. Because the key now exists, later calls only read the flag,
	 * which updatePromoData sets to true once data arrives.
	 */
	public static boolean hasRequestedPromoData(Context context) {
		if (!context.getSharedPreferences("bee7PromoDataRequest", Utils.getMultiProcessPrefMode())
				.contains("requested")) {
			sendPromoData(context, null, true);
			context.getSharedPreferences("bee7PromoDataRequest", Utils.getMultiProcessPrefMode())
					.edit()
					.putBoolean("requested", false)
					.commit();
			Logger.debug("PromoHelper", "Requesting promo data");
			return false;
		}
		return context.getSharedPreferences("bee7PromoDataRequest", Utils.getMultiProcessPrefMode())
				.getBoolean("requested", false);
	}

	/**
	 * commit writes synchronously, so a following read in any process sees true.
	 */
	public static void setRequestedPromoData(Context context) {
		context.getSharedPreferences("bee7PromoDataRequest", Utils.getMultiProcessPrefMode()).edit()
			.putBoolean("requested", true)
			.commit();
		Logger.debug("PromoHelper", "Requested promo data set");
	}


}
