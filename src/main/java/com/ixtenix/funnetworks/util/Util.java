package com.ixtenix.funnetworks.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.grid.GridManager;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.util.FileCopyUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * The SDK's helpers: data files kept in the app's files folder, hashes, device and connectivity
 * state, and JSON to object mapping.
 */
public class Util {

	private static final String PREFS = "funnetworks";
	/**
	 * Unknown JSON properties are ignored, so fields the server adds do not break reading stored
	 * data.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static void storeData(Context context, String name, String data) throws IOException {
		// Replaces any earlier data under the name; the name is a file name in the files folder.
		Files.write(new File(context.getFilesDir(), name).toPath(), data.getBytes(StandardCharsets.UTF_8));
	}

	/** The stored data, or null when nothing was stored under that name. */
	public static String retrieveData(Context context, String name) throws IOException {
		File file = new File(context.getFilesDir(), name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}

	/** When the data was last stored (ms), or 0 when it never was. */
	public static long lastModifiedData(Context context, String name) {
		return new File(context.getFilesDir(), name).lastModified();
	}

	public static <T> T JSONToObj(Context context, String name, Class<T> type) throws IOException {
		// Unlike JSONToObjNoJsonProcessingException, this does not check for missing data before
		// mapping.
		return JSONStringToObj(retrieveData(context, name), type);
	}

	public static <T> T JSONStringToObj(String json, Class<T> type) throws IOException {
		return MAPPER.readValue(json, type);
	}

	/** The app's default preferences, where the age gate keeps the user's answer. */
	@SuppressWarnings("deprecation")
	public static SharedPreferences getAppSharedPreferences(Context context) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** The preferences the grid keeps its settings in. */
	public static SharedPreferences getGridSharedPreferences(Context context) {
		// Mode 0 is MODE_PRIVATE.
		return context.getSharedPreferences(GridManager.PREFS, 0);
	}

	/** The drawable drawn at its own size. */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// The drawable needs an intrinsic size of at least 1x1; createBitmap rejects 0 or -1, and
		// a colour drawable reports -1.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static int convertDpToPx(DisplayMetrics metrics, float dp) {
		// Rounds to the nearest pixel. Example: 10 dp at density 1.5 gives 15 px; 1 dp at 0.75
		// gives 1 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
	}

	public static int dpToPx(Context context, int dp) {
		return convertDpToPx(context.getResources().getDisplayMetrics(), dp);
	}

	public static String SHA1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each byte becomes two lower-case hex digits, negative bytes included, giving 40
			// characters.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The device's id, made once and kept in preferences; hashed when asked.
	 */
	public static String getUDID(Context context, boolean hashed) {
		// The id lives in the "funnetworks" preferences, which VersionCodeManager also uses.
		android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
		String udid = prefs.getString("udid", null);
		if (udid == null) {
			// A random UUID, so clearing the app's data gives a new id.
			udid = UUID.randomUUID().toString();
			// apply stores without waiting; later reads in this process see the new value at once.
			prefs.edit().putString("udid", udid).apply();
		}
		// The hashed form is the SHA-1 of the UUID string: 40 hex characters.
		return hashed ? SHA1(udid) : udid;
	}

	public static String getUDID(Context context) {
		return getUDID(context, false);
	}

	public static String getUID() {
		return FunNetworks.getUID();
	}

	public static boolean isOnline(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		// Only the active network is checked; a mobile connection while Wi-Fi is off gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		// Needs the ACCESS_NETWORK_STATE permission.
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/** This install's user id, for the ad networks where no advertising id may be used. */
	public static String getUniqueUserID(Context context) {
		// The same unhashed id as getUDID, so both give one value per install.
		return getUDID(context, false);
	}

	/** Those of the comma-separated package names that are installed; null when none is. */
	public static String getIas(Context context, String packageNames) {
		StringBuilder installed = new StringBuilder();
		// A null list gives null. Names are trimmed, so "a, b" with only b installed gives "b".
		for (String packageName : packageNames == null ? new String[0] : packageNames.split(",")) {
			if (isAppInstalled(context, packageName.trim())) {
				installed.append(installed.length() == 0 ? "" : ",").append(packageName.trim());
			}
		}
		return installed.length() == 0 ? null : installed.toString();
	}

	public static int getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/** The stored data as an object, or null when nothing was stored under that name. */
	public static <T> T JSONToObjNoJsonProcessingException(Context context, String name, Class<T> type) throws IOException {
		String json = retrieveData(context, name);
		// Missing data gives null before Jackson sees it; malformed JSON still throws IOException.
		return json == null ? null : JSONStringToObj(json, type);
	}

	public static void ensureUiThread() {
		// Compares loopers, so a background thread that has its own Looper still fails.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Not on the UI thread");
		}
	}

	public static void ensureNotUiThread() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("On the UI thread");
		}
	}

	/** The image cached for that URL, or null when it was not downloaded yet. */
	public static Bitmap loadImage(Context context, URL url) {
		File file = cacheFile(context, url);
		// decodeFile returns null for a file that is not a readable image.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	/** Downloads the URL into the cache; null when the download failed. */
	public static File downloadToFile(Context context, URL url) {
		// The file is named by the URL's SHA-1, so one URL always maps to one file and a new
		// download replaces the old.
		File file = cacheFile(context, url);
		try {
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(30 * 1000);
			// The body is read fully into memory first; any failure, in the read or the write,
			// deletes the cached file, an older copy included.
			FileCopyUtils.copy(FileCopyUtils.copyToByteArray(connection.getInputStream()), file);
			return file;
		} catch (Exception e) {
			file.delete();
			return null;
		}
	}

	private static File cacheFile(Context context, URL url) {
		return new File(context.getCacheDir(), SHA1(url.toString()));
	}

	public static void saveCustomPostJSON(Context context, String json) {
		context.getSharedPreferences(PREFS, 0).edit().putString("customPostJSON", json).apply();
	}

	/** The current time in seconds. */
	public static long getVerifiedCurrentTimestamp(Context context) {
		// Seconds since the epoch from the device clock; the context is not used. Integer division
		// drops the milliseconds: 1500 ms gives 1.
		return System.currentTimeMillis() / 1000;
	}

	/** The font asset of that name, or null when no name is given or the asset is missing. */
	public static Typeface loadCustomFont(String fontName, AssetManager assets) {
		if (fontName == null || fontName.isEmpty()) {
			return null;
		}
		try {
			// A missing or unreadable asset throws a RuntimeException, returned here as null.
			return Typeface.createFromAsset(assets, fontName);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Opens the URL in the app that views it (a browser, a store). */
	public static void openURL(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a context that is not an activity start the viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With no app to view the URL nothing happens and no error reaches the caller.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	public static void postOnMainThread(Runnable runnable) {
		// Runs later on the main thread, even when called from it.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/** Deletes the file, or the folder with all it holds. */
	public static void deleteRecursive(String path) {
		File file = new File(path);
		// listFiles is null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child.getPath());
			}
		}
		// Children go first because a folder is deleted only when empty; a failed delete is
		// ignored.
		file.delete();
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// From Android 11 on, only packages declared in the manifest's queries are visible;
			// the rest read as not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The SIM's country (the locale's where there is no SIM), upper case. */
	public static String getCountryCode(Context context) {
		android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm.getSimCountryIso();
		// Locale.US keeps upper-casing independent of the device language. Example: "gb" becomes
		// "GB".
		return (country == null || country.isEmpty() ? java.util.Locale.getDefault().getCountry() : country).toUpperCase(java.util.Locale.US);
	}

	/** Hides the system bars until the user swipes them back. */
	public static void enableImmersiveMode(android.app.Activity activity) {
		// The LAYOUT flags lay the content out behind the bars, so it does not jump when the bars
		// show; STICKY hides them again after a swipe.
		activity.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
				| android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public static String ObjToJSONString(Object object) throws IOException {
		return MAPPER.writeValueAsString(object);
	}
}
