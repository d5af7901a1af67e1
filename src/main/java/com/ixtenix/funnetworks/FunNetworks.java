package com.ixtenix.funnetworks;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.funnetworks.util.agegate.AgeGateUtil;

/**
 * The SDK's settings: the backend base URL and host list, the user id (UID), the app's version
 * and build, the grid URL and the user agent. The base URL and host list are kept in
 * preferences, so the host that answered last is asked first on the next run.
 */
public class FunNetworks {

	public static String LIBRARY_VERSION = "1.0";

	private static final String PREFS = "funnetworks";
	private static final String GRID_PATH = "/rest/talkingFriends/";

	private static String uid;
	/**
	 * Version and build stay empty until they are set, so the user agent and grid URL carry empty
	 * values before then.
	 */
	private static String version = "";
	private static String build = "";

	/** Loads the UID kept from the last run, or takes the device's id when there is none. */
	public static void init(Context context) {
		// Util.getUDID runs on every call because it is the default argument, but a kept UID
		// always wins over it.
		uid = context.getSharedPreferences(PREFS, 0).getString("uid", Util.getUDID(context, false));
	}

	/** The year of birth the age gate kept, -1 when none is kept. */
	public static int getAgeGateYearOfBirth(Context context) {
		return AgeGateUtil.getYearOfBirth(context);
	}

	public static boolean isUidAvailable() {
		return uid != null;
	}

	public static String getUID() {
		return uid;
	}

	public static void setUID(Context context, String newUid) {
		uid = newUid;
		// The in-memory UID changes at once, while the preference is written in the background.
		context.getSharedPreferences(PREFS, 0).edit().putString("uid", newUid).apply();
	}

	public static String getBaseUrl(Context context) {
		return context.getSharedPreferences(PREFS, 0).getString("baseUrl", null);
	}

	public static void setBaseUrl(Context context, String baseUrl) {
		context.getSharedPreferences(PREFS, 0).edit().putString("baseUrl", baseUrl).apply();
	}

	/** The backend hosts in the order they are tried, joined with commas ("" when none is kept). */
	public static String getHplList(Context context) {
		return context.getSharedPreferences(PREFS, 0).getString("hplList", "");
	}

	public static void setHplList(Context context, String hplList) {
		context.getSharedPreferences(PREFS, 0).edit().putString("hplList", hplList).apply();
	}

	/** The backend's host (and port) for REST calls: the first kept backend host, else the base URL's. */
	public static String getProperAuthorityURI(Context context) {
		String hplList = getHplList(context);
		// Only the first kept host counts: for the list "A,B" the authority (host and port) of A
		// is returned.
		return Uri.parse(hplList.isEmpty() ? getBaseUrl(context) : hplList.split(",")[0]).getAuthority();
	}

	/** This build has no debug menu that switches to the devel backend. */
	public static boolean useDevelServer() {
		return false;
	}

	public static String getVersion() {
		return version;
	}

	public static void setVersion(String appVersion) {
		version = appVersion;
	}

	public static void setBuild(String appBuild) {
		build = appBuild;
	}

	public static String getUserAgent() {
		// This gives "FunNetworks/1.0 (Android <release>; <build> <version>)", with an empty build
		// or version while it is unset.
		return "FunNetworks/" + LIBRARY_VERSION + " (Android " + Build.VERSION.RELEASE + "; " + build + " " + version + ")";
	}

	public static String getGridUrl(long lastGridDownload, long newsTs, SignatureType signatureType, Context context, String pid) {
		return getGridUrl(getBaseUrl(context), lastGridDownload, newsTs, signatureType, context, pid);
	}

	/** The grid request on the given host: the UID, the app, the last download times and what it is signed for. */
	public static String getGridUrl(String baseUrl, long lastGridDownload, long newsTs, SignatureType signatureType, Context context, String pid) {
		// GRID_PATH starts with a slash, so a base URL that ends in one gives a double slash.
		// Uri.Builder percent-encodes each value.
		Uri.Builder builder = Uri.parse(baseUrl + GRID_PATH).buildUpon()
				.appendQueryParameter("uid", uid)
				.appendQueryParameter("appId", context.getPackageName())
				.appendQueryParameter("version", version)
				.appendQueryParameter("lastGridDownload", String.valueOf(lastGridDownload))
				.appendQueryParameter("newsTs", String.valueOf(newsTs))
				.appendQueryParameter("sT", signatureType.name());
		// pid is sent only when it is given.
		if (pid != null) {
			builder.appendQueryParameter("pid", pid);
		}
		return builder.build().toString();
	}

	/**
	 * A URL on an "apps2." host is moved to the selected backend host; other URLs stay.
	 */
	public static String replaceApps2Maybe(String url, String baseUrl, Context context) {
		Uri uri = Uri.parse(url);
		// A relative URL with no host, a null base, or any other host is returned unchanged.
		if (baseUrl == null || uri.getHost() == null || !uri.getHost().startsWith("apps2.")) {
			return url;
		}
		return baseUrl + url.substring(url.indexOf(uri.getHost()) + uri.getHost().length());
	}
}
