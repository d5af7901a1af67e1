/*
 * Static helpers shared across the SDK: digests and Base64 of UTF-8 text, org.json arrays and
 * objects turned into Java lists and maps, device, locale and network facts from Android services,
 * activity starts, and the choice of backend URL. Its one stored state is a preferences file with
 * an optional backend override. overrideBackendUrl writes it, getBackendUrl and
 * isDevBackendEnabled read it, and clearBackendUrl empties it. getBackendUrl reads that file on
 * every call, so a new override applies to the next request without a restart.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Device, network, encoding and backend URL helpers of the SDK.
 */
public class Utils {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String PREF_BACKEND = "bee7Backend";
    private static final String PREF_BACKEND_KEY = "environment";

    public enum EncodingAlgorithm {
        SHA1("SHA-1"), MD5("MD5");

        /**
         * Standard algorithm name handed to MessageDigest.getInstance; as a field it does not
         * change name(), which still returns the constant's identifier, e.g. SHA1 rather than
         * SHA-1.
         */
        private final String name;

        EncodingAlgorithm(String name) {
            this.name = name;
        }
    }

    /**
     * True only when something other than whitespace remains after trim, so null, an empty string
     * and a string of spaces all give false.
     */
    public static boolean hasText(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static String getPlatform() {
        return "Android";
    }

    public static int getMultiProcessPrefMode() {
        return Context.MODE_MULTI_PROCESS;
    }

    /**
     * Lower-case hex of the digest of the UTF-8 text (safe in URLs and file names).
     */
    public static String encodeWithAlgorithm(EncodingAlgorithm algorithm, String text) {
        // Each digest byte becomes two hex digits, and %02x on a negative byte prints its unsigned
        // value, e.g. -1 as ff, so SHA-1 always yields 40 characters and MD5 32.
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm.name).digest(text.getBytes(UTF8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure comes back unchecked, an unknown algorithm or a NullPointerException
            // from a null text included, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static String encodeToBase64(String text) {
        // URL_SAFE writes - and _ in place of + and /, NO_WRAP leaves out line breaks, and =
        // padding stays: "ab" encodes to YWI=.
        return Base64.encodeToString(text.getBytes(UTF8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String decodeFromBase64(String text) {
        // Reverses encodeToBase64 only because the flags are the same; text that is not valid
        // Base64 makes Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP), UTF8);
    }

    public static List<String> convertToStrings(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                strings.add(array.getString(i));
            }
        }
        return strings;
    }

    public static List<String> convertToStrings(JSONObject object, String key) throws JSONException {
        // A missing key, or one whose value is not an array, reaches the other overload as null
        // through optJSONArray and yields an empty list, never null.
        return convertToStrings(object.optJSONArray(key));
    }

    public static Map<String, String> convertToStringMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                // getString turns numbers and booleans into their text; keys land in a HashMap, so
                // the JSON's key order is lost.
                map.put(key, object.getString(key));
            }
        }
        return map;
    }

    public static Map<String, URL> convertToUrlMap(JSONObject object) throws JSONException, MalformedURLException {
        Map<String, URL> map = new HashMap<String, URL>();
        for (Map.Entry<String, String> entry : convertToStringMap(object).entrySet()) {
            // The first value that is not a well-formed URL throws MalformedURLException and no
            // partial map is returned.
            map.put(entry.getKey(), new URL(entry.getValue()));
        }
        return map;
    }

    /**
     * The backend a request goes to: an overriding URL when one is set (a full URL is used as it
     * is, an environment name takes the place of "sdk" in the dev URL), else the prod URL.
     */
    public static String getBackendUrl(Context context, String devUrl, String prodUrl, int service) {
        String override = context.getSharedPreferences(PREF_BACKEND, getMultiProcessPrefMode())
                .getString(PREF_BACKEND_KEY, null);
        if (!hasText(override)) {
            return prodUrl;
        }
        // A missing, empty or blank override has already returned prodUrl; a value starting with
        // http is taken as the whole URL and devUrl is not used.
        if (override.startsWith("http")) {
            return override;
        }
        return devUrl.replace("https://sdk-", "https://" + override + "-");
    }

    public static void overrideBackendUrl(Context context, String environment) {
        // commit writes synchronously, so the next getBackendUrl sees the value; a null
        // environment removes the key, as Android's editor does for a null string.
        context.getSharedPreferences(PREF_BACKEND, getMultiProcessPrefMode()).edit()
                .putString(PREF_BACKEND_KEY, environment).commit();
    }

    public static void clearBackendUrl(Context context) {
        context.getSharedPreferences(PREF_BACKEND, getMultiProcessPrefMode()).edit().clear().commit();
    }

    public static boolean isDevBackendEnabled(Context context) {
        // True whenever the key exists, even with a blank value, while getBackendUrl then still
        // returns prodUrl.
        return context.getSharedPreferences(PREF_BACKEND, getMultiProcessPrefMode()).contains(PREF_BACKEND_KEY);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static boolean isZhCn() {
        // Joins the default locale's language and country, e.g. zh and CN into zh_CN, and compares
        // ignoring case; a locale with no country gives zh_ and is false.
        return "zh_CN".equalsIgnoreCase(getLanguageCode() + "_" + getCountryCode());
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getStoreId(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    private static TelephonyManager telephony(Context context) {
        // Null where the device has no telephony service, which both callers check before use.
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The network operator code (MCC and MNC) of the SIM; reading the subscriber id itself needs a
     * privilege apps don't have.
     */
    public static String getIMSI(Context context) {
        TelephonyManager tm = telephony(context);
        return tm != null ? tm.getSimOperator() : null;
    }

    /**
     * None: with no context there is no telephony service to ask (the operator goes with the IMSI).
     */
    public static String getCarrier() {
        return null;
    }

    public static String getMPT(Context context) {
        TelephonyManager tm = telephony(context);
        return tm != null ? String.valueOf(tm.getNetworkType()) : null;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active or the connectivity service is missing; both callers read
        // null as false.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isBroadbandNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Counts any active network that is not TYPE_MOBILE, without checking that it is
        // connected.
        return info != null && info.getType() != ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * 0 offline, 1 mobile, 2 other (wifi, ethernet).
     */
    public static int networkState(Context context) {
        // isOnline is tested first because isBroadbandNetwork ignores the connection state:
        // connected wifi gives 2, connected mobile 1, and an active but disconnected wifi 0.
        return !isOnline(context) ? 0 : isBroadbandNetwork(context) ? 2 : 1;
    }

    public static boolean isRooted() {
        return new File("/system/xbin/su").exists() || new File("/system/bin/su").exists();
    }

    /**
     * Every device the app runs on (API 21 and later) decodes H.264 video in hardware.
     */
    public static boolean isHardwareVideoCapable() {
        return true;
    }

    public static int getDeviceDPI(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static int getDeviceDisplayW(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getDeviceDisplayH(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Whether this install replaced an earlier version of the app.
     */
    public static boolean isAppUpgraded(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // lastUpdateTime equals firstInstallTime on a fresh install and moves ahead with each
            // update, so only a strictly later update time counts; a failed lookup of the own
            // package gives false.
            return pi.lastUpdateTime > pi.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the app's launch activity with the given data appended to its intent.
     */
    public static void openApp(Context context, String packageName, String data) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package that is not installed or has no launcher activity throws here, before anything
        // is started.
        if (intent == null) {
            throw new android.content.ActivityNotFoundException("No launch intent for " + packageName);
        }
        if (hasText(data)) {
            intent.setData(Uri.parse(data));
        }
        // Needed because the context may be an application context, which can start an activity
        // only into a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openUrl(Context context, String url) {
        openUrl(context, Uri.parse(url));
    }

    public static void openUrl(Context context, Uri uri) {
        // The system chooses the handler for the URI; with none available startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void setImmersiveModeFlags(View decorView) {
        // Hides the status and navigation bars and lays content out beneath them; IMMERSIVE_STICKY
        // lets a swipe show the bars for a moment before they hide again, without these flags
        // being cleared.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
