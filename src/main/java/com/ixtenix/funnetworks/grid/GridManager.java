/*
 * Fetches a JSON configuration document from a list of backend hosts on a background thread,
 * copies its sections into the "prefs" shared preferences and into data files, and serves the
 * stored values back through static getters. setupGrid queues downloadGridDataAsynch on a
 * single-thread pool. That method repeats downloadGridData while a server-assigned uid forces a
 * restart, then runs the video gallery and age gate follow-ups. downloadGridData picks the host
 * list hpl, tries each host up to twice, and writes every section through one preferences editor
 * applied near the end before notifying GridSetup and the callbacks. setBigQueryTracker must run
 * before any download, because event logging throws while no tracker is set.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import com.ixtenix.billing.PayingUserUtil;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.ChinaHelper;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentGrid;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.remoteconfig.domain.RemoteConfigManager;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.funnetworks.util.DebugUtils;
import com.ixtenix.funnetworks.util.InvalidResponseCodeException;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.UidEventTracker;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.funnetworks.util.VersionCodeManager;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold the activity, the callbacks and the GridSetup. The parsed-value caches, host
 * lists, tracker and download flag are static, so every instance reads and overwrites the same
 * copies.
 */
public class GridManager {

	/**
	 * Preference key for the packs array. Its integrity hash is stored under this key plus "H",
	 * and isGridIntegrityOK checks it.
	 */
	private static final String IAPU_PACKS = "iapuPacks";

	public static final String TAG = GridManager.class.getSimpleName();
	public static final String TAG_GRID = "Grid";

	/**
	 * Every grid value in this class is stored in the preferences file with this name, despite the
	 * deprecation mark, except the wheel rewards, which go to PREFS_WHEEL.
	 */
	@Deprecated
	public static final String PREFS = "prefs";
	public static final String PREFS_PUZZLE = PREFS + "_puzzle";
	public static final String PREFS_JSON_GTS = "gts";
	public static final String PUZZLES_DOWNLOAD_BASE_URL = "puzzlesDownloadBaseUrl";
	public static final String PUZZLES_BUNDLE_PACKS = "bundleSpecialOffers";

	/**
	 * Used by showFreeGridAtStartup: 1000*60*60*18 = 64,800,000 ms.
	 */
	public static final long GRID_SHOW_INTERVAL_MILLIS = 1000*60*60*18; // 18 hours
	public static final long GRID_CHECK_INTERVAL_MILLIS = 1000*60*60*24; // 24 hours
	
	/**
	 * Not final, unlike the intervals above, so its 60,000 ms can be changed at runtime.
	 */
	public static long gridCheckIntervalMillisDebug = 1000*60; // 1 minute

	public static final String GRID_PUSH_NOTIFICATION_STATE = "gPS";
	public static final String GRID_COUNTRY_CODE = "cC";
	public static final String UDID_HASH = "uH";
	public static final String REWARD_TARGET_GAMES = "rewardTargetGames";
	public static final String IS_PAYING_USER = "iPU";
	public static final String FB_USER_DATA = "uD";
	public static final String FB_USER_DATA_AGE_GATE_GENDER = "aGG";
	public static final String FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH = "aGBY";
	public static final String FB_USER_DATA_SUBSCRIPTION_BUNDLE_ENABLED = "sB";
	public static final String EXTERNAL_GAMES = "externalGames";
	public static final String JIGTY_URL = "jigtyUrl";
	public static final String PUZZLES_PACKS = "puzzlesPacks";
	public static final String CLIMBER_PRICES = "climberPrices";
	public static final String GROOVERACER_PACKS_ON_SALE = "packsOnSale";
	public static final String GROOVERACER_BUNDLE = "bundleOffers";
	public static final String SWAMPATTACK_SPECIAL_OFFERS = "specialOffers";
	public static final String SWAMPATTACK_ABTESTGROUP = "lRC";
	public static final String SWAMPATTACK_BASE_MULTIPLAYER_DIFFICULTY = "bMD";
	public static final String SWAMPATTACK_MIN_STEP_FOR_MULTIPLAYER = "mSFM";
	public static final String SWAMPATTACK_DOWNLOAD_CONTENT_INDEX = "dCI";
	public static final String SWAMPATTACK_UPSELL = "iUE";
	public static final String SWAMPATTACK_IAPENABLED = "iD";
	public static final String SWAMPATTACK_MAX_REWARDED_ADS = "maxRewardedAds";
	public static final String SWAMPATTACK_REWARDED_ADS_TIME_FRAME_IN_SEC = "rewardedAdsTimeFrameInSec";
	public static final String SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE = "cDAv";
	public static final String SWAMPATTACK_CDN_DOWNLOAD_ALL = "cDA";

	public static final String JSON_WHEEL_REWARD_NORMAL = "wheelRewardNormal";
	public static final String JSON_WHEEL_REWARD_PUSH = "wheelRewardPush";

	public static final String PREFS_VIDEO_LIST_TIMESTAMP = "prefs_vgTs";

	public static final String CANCEL_SUBSCRIPTION_KEY = "sTC";
	
	public static final String JSON_GA_sRGA = "sRGA";

	public static final String NATIVE_AD_LABEL = "nAALE";

	public static final String JSON_AGE_SCREEN = "ageScreen";
	public static final String JSON_AGE_SCREEN_RECORDING = "asrEnabled";
	public static final String JSON_AGE_OPT_IN = "adsAgeGateOptIn";

	public static final String JSON_INFO_WEBSITE_URL = "infoWebsiteUrl";
	public static final String JSON_INFO_SHOP_URL = "infoShopUrl";
	public static final String JSON_BALANCE_AND_STOCK = "balanceAndStock";
	public static final String JSON_NEW_LIST = "newList";
	public static final String JSON_TOP_LIST = "topList";
	public static final String JSON_ADDON_WITHDRAWN_LIST = "addonWithdrawnList";
	public static final String JSON_ADDON_ADDITIONAL_BACKGROUNDS = "additionalBackgrounds";
	public static final String JSON_ADDON_LIMIT = "addonLimit";
	public static final String JSON_ADDON_DLBASEURL = "dlBaseUrl";
	public static final String JSON_ADDON_CATEGORY_LIST = "grid.addOnCategoryList";
	public static final String JSON_ADDON_LIST = "grid.addOnList";
	public static final String JSON_ADDON_SHOW_CATEGORIES = "storeInventory.showCategories";
	public static final String JSON_PROMO_VIDEOS = "promoVideos";
	public static final String JSON_SONGS_STORES = "songsStores";
	public static final String JSON_TOILET_PAPER_TEXTURE_LINK = "tissueBackgroundUrl";
	public static final String JSON_ACTIVE_EVENT_GROUPS = "activeEventGroups";
	public static final String JSON_INVITE_SHARING_LIST = "androidInviteShare";
	public static final String JSON_LINK_SHARING_LIST = "androidLinkShare";
	public static final String JSON_VIDEO_SENDING_LIST = "androidVideoSend";
	public static final String JSON_VIDEO_SHARING_LIST = "androidVideoShare";
	public static final String JSON_IMAGE_SHARING_LIST = "androidImageShare";
	public static final String JSON_VIDEO_LIST = "videoLists";
	private static final String JSON_USE_APP_CIRCLE = "useAppCircle";
	public static final String JSON_REWARDED_PUSH_REQUEST = "rewardedPushRequest";
	public static final String JSON_REPORTING_ID = "reportingId";
	public static final String JSON_PUZZLE_BASE_URL = "postcardsBaseUrl";

	public static final String USER_COUNTRY_CODE_OVERRIDE = "ccUserOverride";
	public static final String SHOW_COUNTRY_CODE_OVERRIDE = "sCCO";

	public static final String ERROR_REPORT = "cR";
	public static final String SEND_ERROR_REPORT_ENABLED = "eE";
	public static final String SEND_NON_FATAL_REPORT_ENABLED = "nFTE";
	public static final String SEND_ANR_REPORT_ENABLED = "aNRE";

	public static final String PRIVACY_POLICY_URL = "pPU";

	public static final String BQ_EVENT_GID_PROMO_NEWS = "promo-news";

	public static final String SHARING_PROMO_TEXT = "sharingPromoText";

	public static final String PREFS_VIDEO_GALLERY_BADGE = "videoGalleryBadge";
	public static final String PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP = "videoGalleryBadgeTimestamp";
	public static final String PREFS_VIDEO_GALLERY_BADGE_SHOWN_TIMESTAMP = "videoGalleryBadgeShownTimestamp";
	public static final String PREFS_VIDEO_GALLERY_REDIRECT_URL = "videoGalleryRedirectUrl";
	public static final String PREFS_VIDEO_GALLERY_REDIRECT_URL_CHILD_UNSAFE = "vGRUCS";
	public static final String PREFS_WHEEL = "prefs_wheel";

	/**
	 * Top-level response keys copied as plain strings. putString only writes, so when a key is
	 * absent its earlier stored value stays in place.
	 */
	protected static String[] gridPutStringParams = { "promoVideoText", "sendFbFormat", "sendSmsFormat", "renrenPageId", "assetsURLPrefix", "iapFreeOffersCount", JSON_REPORTING_ID };

	/**
	 * Top-level keys copied as strings and removed from preferences when the response lacks them,
	 * so stale values do not survive a new download.
	 */
	protected static String[] gridPutStringContainsRemoveParams = { "subscriptionEmail", "subscribed", "musicVideoName", "musicVideoTitle", "subscribedPush", "videoGalleryMaxAge", PREFS_VIDEO_GALLERY_BADGE, PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP, JSON_REWARDED_PUSH_REQUEST, "generatedUdid", "generatedUid", "videoButtonBadge" };

	/**
	 * Handled like the list above, but each value first passes through
	 * FunNetworks.replaceApps2Maybe with the host selected for this download.
	 */
	protected static String[] gridPutStringContainsRemoveParamsApps2 = { "aboutFBUrl", "aboutTWUrl", "promoVideoUrl", "promoVideoClickUrl", "promoVideoImpressionUrl", "fblIAP", "gridHtmlUrl", "musicVideoBuyUrl", "musicVideoFullVersionUrl", "musicVideoUrl", "musicVideoBuyLabel", "reportingUrl", "rateAppUrl", "videoGalleryHtmlUrl", "buttonShopUrl", PREFS_VIDEO_GALLERY_REDIRECT_URL, PREFS_VIDEO_GALLERY_REDIRECT_URL_CHILD_UNSAFE };

	/**
	 * Set through setBigQueryTracker. logPromoNewsBqEvent throws a NullPointerException while it
	 * is null, and an online download logs an event before its first request.
	 */
	private static BigQueryTracker bqTracker = null;
	/**
	 * Cached copy of the stored "gts" value. Null covers both an absent value and a negative one
	 * (see setGts).
	 */
	private static Long gts = null;

	private static final String SHOP_ITEMS = "sIts";
	/**
	 * Volatile so that threads polling isDownloading() see writes made on the download thread. It
	 * is true from the point the uid check passes until the finally block of downloadGridData.
	 */
	private static volatile boolean isDownloading = false;

	/**
	 * Sent with every GridRequest. setCustomPostJSON replaces a null argument with an empty
	 * object, so this field is never null.
	 */
	private static JSONObject customPostJSON = new JSONObject();
	public static final String FILE_JSON_RESPONSE = "jsonResponse";
	public static final String FILE_JSON_RESPONSE_UNITY = "jsonResponseUnity";

	/**
	 * Filled lazily from preferences by the getters below, and overwritten by downloadGridData
	 * when the matching section arrives.
	 */
	private static String adJsonString = null;
	/**
	 * Reset to false at the start of each download and set to true once a response object exists.
	 * setCustomPostJSON persists the custom body only while this is true.
	 */
	private static boolean gridSuccess = false;
	private static String extJsonString = null;
	private static String iapuPacksJsonString = null;
	private static String shopItemsJsonString = null;
	private static String cdnItemsConfigurationJsonString = null;
	/**
	 * The "sDL" object of a response. Being static, it outlives the download that set it.
	 */
	private static JSONObject SDLjson;
	/**
	 * Hosts to try, in order. The list is rebuilt for each download and then joined into hplList
	 * for storage. hplCN and hplROW are the built-in default lists filled by the constructor.
	 */
	private static ArrayList<String> hpl;
	private static ArrayList<String> hplCN;
	private static ArrayList<String> hplROW;
	private static String hplList;
	/**
	 * True when the default locale's language starts with "zh". It makes hplCN the default list
	 * instead of hplROW.
	 */
	private static boolean china;

	/**
	 * Raw JSON text of the response's updateBanner object, or null. The getUpdate* methods read
	 * it.
	 */
	private static String updateBanner = null;
	private static String interstitialTimeout = null;
	private static String rewardedClipsCaps = null;

	/**
	 * A single shared thread, so periodic ad list fetches from all callers run one at a time.
	 */
	private static ExecutorService periodicAdListFetchPool = Executors.newFixedThreadPool(1);

	protected VideoAdProvidersCallback videoAdProvidersCallback;

	public static class PeriodicAdResponse implements NonObfuscatable {
		public List<String> adProviderPriority = new ArrayList<String>();
		public List<String> fullPageAdProviders = new ArrayList<String>();
	}

	/**
	 * Read from the stored "jsonResponse" data file by periodicAdListDownloadMaybe. Its field
	 * names mirror the JSON keys.
	 */
	public static class JSONResponse implements NonObfuscatable {
		public Ad ad = new Ad();

		public static class Ad implements NonObfuscatable {
			public String adListDownloadUrl;
			/**
			 * Starts at 60. periodicAdListDownloadMaybe turns the minutes into milliseconds (60 →
			 * 3,600,000) and skips fetching when the value is negative.
			 */
			public float adProvidersRefreshInMinutes = 60;
		}
	}

	public interface AdProvidersCallback {
		void setupAdProviders(String adProviders, boolean isNewGrid);
	}

	public interface VideoAdProvidersCallback {
		void setupVideoAdProviders(String videoAdProviders, boolean isNewGrid);
	}

	public interface OnGridReadyCallback {
		void onGridReady();
	}

	public interface OnVideoGalleryReadyCallback {
		void onVideoGalleryReady();
	}

	/**
	 * loadingStarted runs on the download thread as soon as a download begins. onGridDownloaded
	 * runs on the UI thread after a successful download that did not restart.
	 */
	public interface OnGridDownloadedCallback {
		void loadingStarted();
		void onGridDownloaded(boolean isFirstInstall);
	}

	/**
	 * Called on the UI thread with the exception message when a download fails or yields no
	 * response.
	 */
	public interface OnGridErrorCallback {
		void onGridError(String error);
	}

	protected AdProvidersCallback adProvidersCallback;

	protected final Activity activity;
	protected final int gridButtonId;
	protected final RemoteConfigManager remoteConfigManager;
	public final GridSetup gridSetup;

	private OnGridReadyCallback onGridReadyCallback;
	private OnVideoGalleryReadyCallback onVideoGalleryReadyCallback;
	private OnGridDownloadedCallback onGridDownloadedCallback;
	private OnGridErrorCallback onGridErrorCallback;

	private final AgeGateInfo mAgeGateInfo;

	/**
	 * Returns the in-memory copy and reads preferences only while that copy is null. The same
	 * pattern appears in the four getters below, so while nothing is stored each call reads
	 * preferences again.
	 */
	public static String getAdJsonString(Context context) {
		if (adJsonString == null) {
			adJsonString = context.getSharedPreferences(PREFS, 0).getString("adJsonString", null);
		}
		return adJsonString;
	}

	public static String getExtJsonString(Context context) {
		if (extJsonString == null) {
			extJsonString = context.getSharedPreferences(PREFS, 0).getString("extJsonString", null);
		}
		return extJsonString;
	}

	public static String getIapuPacks(Context context) {
		if (iapuPacksJsonString == null) {
			iapuPacksJsonString = context.getSharedPreferences(PREFS, 0).getString(IAPU_PACKS, null);
		}
		return iapuPacksJsonString;
	}

	public static String getShopItems(Context context) {
		if (shopItemsJsonString == null) {
			shopItemsJsonString = context.getSharedPreferences(PREFS, 0).getString(SHOP_ITEMS, null);
		}
		return shopItemsJsonString;
	}

	public static String getCdnItemsConfigurationJsonString(Context context) {
		if (cdnItemsConfigurationJsonString == null) {
			cdnItemsConfigurationJsonString = context.getSharedPreferences(PREFS, 0).getString("cdnItemsConfigurationJsonString", null);
		}
		return cdnItemsConfigurationJsonString;
	}

	public static String getUpdateBanner() {
		return updateBanner;
	}

	/** A value of the grid's update banner, or null when there is no banner or no such value. */
	private static String getUpdateBannerValue(String key) {
		// An update banner whose text is not valid JSON is treated as having no value for any key.
		try {
			return updateBanner == null ? null : new JSONObject(updateBanner).optString(key, null);
		} catch (JSONException e) {
			return null;
		}
	}

	public static String getUpdateTitle(Context context) {
		return getUpdateBannerValue("title");
	}

	/** The name of the banner's mipmap icon. */
	public static String getUpdateIcon(Context context) {
		return getUpdateBannerValue("icon");
	}

	public static String getUpdateAction(Context context) {
		return getUpdateBannerValue("action");
	}

	/** The banner tells of a privacy policy update rather than an app update. */
	public static boolean isPrivacyUpdate(Context context) {
		// parseBoolean returns true only for "true" in any letter case, so a missing key or a
		// missing banner gives false.
		return Boolean.parseBoolean(getUpdateBannerValue("privacy"));
	}

	/** With answered, the banner has been answered and stays away until a grid brings it again. */
	public static String getUpdateUrl(Context context, boolean answered) {
		// The URL is read before the banner is cleared, so the answering call still receives it.
		// Later calls to the banner getters return null until a new grid brings a banner.
		String url = getUpdateBannerValue("url");
		if (answered) {
			updateBanner = null;
		}
		return url;
	}

	/**
	 * Also resets the static host lists, so creating another instance discards any hpl built by an
	 * earlier download.
	 */
	public GridManager(Activity activity, int gridButtonId, long startupTime, RemoteConfigManager remoteConfigManager) {
		this.activity = activity;
		this.gridButtonId = gridButtonId;
		mStartupTime = startupTime;
		this.remoteConfigManager = remoteConfigManager;
		this.gridSetup = new GridSetup(this);

		// Remote WebView debugging is turned on only for debuggable builds. A failure to enable it
		// is printed and otherwise ignored.
		boolean isDebugBuild = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if (isDebugBuild) {
			try {
				WebView.setWebContentsDebuggingEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		mAgeGateInfo = new AgeGateInfo(activity);

		hpl = new ArrayList<>();
		hplCN = new ArrayList<>();
		hplROW = new ArrayList<>();
		// Index order is the order in which hosts are tried once these lists seed hpl.
		hplCN.add(0, "https://apps2-hk.gridhost.example");
		hplCN.add(1, "https://apps2.gridhost.example");
		hplCN.add(2, "https://apps.gridhost.example");
		hplROW.add(0, "https://apps.gridhost.example");
		hplROW.add(1, "https://apps2.gridhost.example");

		china = Locale.getDefault().getLanguage().startsWith("zh");
	}

	public void gridCheck() {
		gridSetup.checkGrid(null, GridRefreshReason.NONE);
	}

	public void gridCheck(final GridRefreshReason gridRefreshReason) {
		gridSetup.checkGrid(null, gridRefreshReason);
	}

	public AgeGateInfo getAgeGateInfo() {
		return mAgeGateInfo;
	}

	public GridManager setAdProvidersCallback(AdProvidersCallback adProvidersCallback) {
		this.adProvidersCallback = adProvidersCallback;
		return this;
	}

	public GridManager setVideoAdProvidersCallback(VideoAdProvidersCallback videoAdProvidersCallback) {
		this.videoAdProvidersCallback = videoAdProvidersCallback;
		return this;
	}

	/**
	 * Hands the stored "adProviderPriority" array text to the callback, or null before any
	 * download stored it. isNewGrid is false for the call setupGrid makes before downloading, and
	 * true for the call made after downloadGridData.
	 */
	public static void setupAdProviders(final AdProvidersCallback adProvidersCallback, final Context context, final boolean isNewGrid) {
		if (adProvidersCallback == null) {
			return;
		}

		String adProviderPriority = context.getSharedPreferences(PREFS, 0).getString("adProviderPriority", null);
		adProvidersCallback.setupAdProviders(adProviderPriority, isNewGrid);
	}

	/**
	 * Same as setupAdProviders, but for the stored "videoAdProviders" text.
	 */
	public static void setupVideoAdProviders(final VideoAdProvidersCallback videoAdProvidersCallback, final Context context, final boolean isNewGrid) {
		if (videoAdProvidersCallback == null) {
			return;
		}

		String adProviderPriority = context.getSharedPreferences(PREFS, 0).getString("videoAdProviders", null);
		videoAdProvidersCallback.setupVideoAdProviders(adProviderPriority, isNewGrid);
	}

	/**
	 * One thread per instance, so repeated setupGrid calls on the same manager download one after
	 * another in submission order.
	 */
	private ExecutorService gridFetchPool = Executors.newFixedThreadPool(1);
	private static long mStartupTime;

	/**
	 * Applies the cached ad providers at once and then queues the download.
	 * gridSetup.downloadFinished must run once per call. downloadGridData runs cmd after a
	 * successful parse, and the finally below runs it again to cover failures and early exits. cmd
	 * therefore ignores every run after the first.
	 */
	public void setupGrid(final String pid, final GridRefreshReason gridRefreshReason) {
		try {
			setupAdProviders(adProvidersCallback, activity, false);
			gridFetchPool.execute(new Runnable() {
				@Override
				public void run() {
					Runnable cmd = new Runnable() {

						private int runCount;

						@Override
						public void run() {
							// runCount++ yields the old value, so only the first call sees 0 and
							// continues.
							if (runCount++ != 0) {
								return;
							}
							gridSetup.downloadFinished();
						}
					};

					try {
						downloadGridDataAsynch(pid, cmd, gridRefreshReason);
					} finally {
						// Runs even when the download throws or stops early, for example when no
						// uid exists yet.
						cmd.run();
					}
				}
			});
		} catch (Exception e) {
			Logger.error(TAG, "", e);
		}
	}

	/**
	 * downloadGridData returns true only when the response assigned a new uid, and the loop then
	 * downloads again under that uid. Each true return adds one to retries, and the fifth stops
	 * the loop, so there are at most five downloads. A false return ends the loop after one pass.
	 */
	private void downloadGridDataAsynch(final String pid, final Runnable cmd, final GridRefreshReason gridRefreshReason) {
		int retries = 0;
		try {
			while (downloadGridData(adProvidersCallback, videoAdProvidersCallback, gridSetup, onGridDownloadedCallback, onGridErrorCallback, activity, pid, cmd, gridRefreshReason, remoteConfigManager)) {
				++retries;
				if (retries >= 5) {
					break;
				}
			}
		} catch (Exception e) {
			// Ignored
		}

        // Runs after all attempts, whether or not any of them succeeded.
        if (onVideoGalleryReadyCallback != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onVideoGalleryReadyCallback.onVideoGalleryReady();
                }
            });
        }

		// The age gate state is checked against the grid only once an age gate response exists,
		// using the static tracker.
		if (AgeGateInfo.haveAgeGateResponse(activity)) {
			Logger.debug(TAG, "Updating Age gate from grid");
			mAgeGateInfo.verifyAgeGateStateFromGrid(bqTracker);
		}
	}

	/**
	 * Returns false at once when no uid exists, so the caller does not retry. Otherwise it chooses
	 * hpl, requests the grid and copies each response section into the editor se. A key is usually
	 * written when present and removed when absent. se.apply() runs only after every section has
	 * been read. A JSON error in a section without its own catch therefore drops the editor's
	 * changes and reports through onGridErrorCallback, although static caches assigned earlier in
	 * this method keep their new values. Returns true only when handleUIDchange assigned a new
	 * uid.
	 */
	private boolean downloadGridData(AdProvidersCallback adProvidersCallback, VideoAdProvidersCallback videoAdProvidersCallback, GridSetup gridSetup, OnGridDownloadedCallback onGridDownloadedCallback, OnGridErrorCallback onGridErrorCallback, Activity activity, String pid, Runnable cmd, GridRefreshReason gridRefreshReason,
		RemoteConfigManager remoteConfigManager) {
		boolean uidVaialable = FunNetworks.isUidAvailable();
		Logger.debug(TAG, "downloadGridData; uid exists: %s", uidVaialable);
		if (!uidVaialable) {
			Logger.debug(TAG, "Not fetching grid yet; uid null");
			return false;
		}

		// Set before the callback, so isDownloading() is already true inside loadingStarted.
		isDownloading = true;
		if (onGridDownloadedCallback != null) {
			onGridDownloadedCallback.loadingStarted();
		}

		List<String> banners = new LinkedList<String>();
		SharedPreferences s = activity.getSharedPreferences(PREFS, 0);
		SharedPreferences.Editor se = s.edit();
		// Stays 0 when the devel backend configuration is in use, so the request then sends 0
		// instead of the stored news timestamp.
		long newsTs = 0;
		if (!DebugUtils.useDevelBeConfiguration()) {
			newsTs = s.getLong("newsTs", 0);
		}
		gridSuccess = false;
		boolean isOnline = Util.isOnline(activity);
		// Stays 0 until the first successful download. Together with FIRST_RUN, a value of 0
		// selects the locale default list below.
		long lastGridDownload = s.getLong("lastGridDownload", 0L);
		String baseUrl = FunNetworks.getBaseUrl(activity);
		hplList = FunNetworks.getHplList(activity);
		// With the dev server enabled, hpl holds only the dev host.
		if (FunNetworks.useDevelServer()) {
			hpl.clear();
			hpl.add("https://be.gridhost-dev.example");
			Logger.debug(TAG_GRID, "Dev backend enabled");
		} else {
			// On a fresh install, hosts come from the locale default: hplCN for a "zh" language,
			// otherwise hplROW.
			if (lastGridDownload == 0 && VersionCodeManager.getVersionState(activity) == VersionCodeManager.VersionState.FIRST_RUN) {
				Logger.debug(TAG_GRID, "First run");
				if (china) {
					hpl.clear();
					hpl = new ArrayList<>(hplCN);
				} else {
					hpl.clear();
					hpl = new ArrayList<>(hplROW);
				}
				
			} else if (VersionCodeManager.getVersionState(activity) == VersionCodeManager.VersionState.UNCHANGED) {
				hplList = FunNetworks.getHplList(activity);
				// if the old hpl list was the dev backend and dev BE is turned off
				if (hplList.contains(",") == false && hplList.contains("be.gridhost-dev.example")) {
					hpl.clear();
					if (china) {
						hpl = new ArrayList<>(hplCN);
						Logger.debug(TAG_GRID, "Dev BE turned off, using CN");
					} else {
						hpl = new ArrayList<>(hplROW);
						Logger.debug(TAG_GRID, "Dev BE turned off, using ROW");
					}
				} else {
					Logger.debug(TAG_GRID, "App not updated, old grid: %s", hplList);
					hpl.clear();
					String[] elements = hplList.split(",");
					Collections.addAll(hpl, elements);
				}
			} else {
				// Any other version state, such as an app update, starts from hplROW even for a
				// "zh" locale.
				hpl.clear();
				hpl = new ArrayList<>(hplROW);
			}
		}
		JSONObject o = null;
		// Each host is tried twice; baseUrl keeps the previous value unless a host is selected
		loop2: for (int i = 0; i < (hpl.size() * 2); i++) {
			Logger.debug(TAG_GRID, "hpl size: %s", hpl.size());
			// i / 2 is integer division. With three hosts, i runs from 0 to 5 and picks indices
			// 0,0,1,1,2,2. An empty hpl skips the loop and leaves o null.
			String hplUrl = hpl.get((int) Math.floor(i / 2));

			try {
				// Called before every attempt, including the second try of the same host.
				PayingUserUtil.onGridRequest(activity);

				if (isOnline) {
					logPromoNewsBqEvent(activity, "data-download-start", null, hplUrl);
				}
				// GPID builds skip the network and continue with an empty object. The processing
				// below then treats every section as absent and removes the stored keys that
				// support removal.
				if (ChinaHelper.isGpidBuild(activity)) {
					Logger.debug(TAG, "GPID build; grid download skipped");
					o = new JSONObject();
				} else {
					o = new GridRequest(activity, hplUrl, lastGridDownload, newsTs, pid, gridRefreshReason, customPostJSON).callHome();
				}
				// Reached only after the request returned without throwing. This host becomes the
				// stored base URL and the host used for URL rewriting below.
				FunNetworks.setBaseUrl(activity, hplUrl);
				baseUrl = hplUrl;
				VersionCodeManager.onVersionChangeHandled(activity);
				Logger.debug(TAG_GRID, "%s is selected", hplUrl);
				break loop2;

			} catch (final InvalidResponseCodeException e) {
				if (isOnline) {
					logGridError(activity, "data-download-error", e, hplUrl);
				}
				// Client errors (4xx) are not retried
				int responseCode = e.getResponseCode();
				// Breaking here leaves o null, so the processing below throws "could not be
				// downloaded" and the error callback receives that message.
				if (responseCode >= 400 && responseCode < 500) {
					break loop2;
				}

			} catch (JSONException e) {
				// A response that cannot be parsed moves on to the next attempt, which may be the
				// same host again.
				if (isOnline) {
					logGridError(activity, "data-parse-error", e, hplUrl);
				}
				// Retry
			} catch (Exception e) {
				if (isOnline) {
					logGridError(activity, "data-download-error", e, hplUrl);
				}
				// Retry
			}
		}

		// Stays false unless handleUIDchange reports a new uid. In the finally block it decides
		// whether the grid button and ad providers are refreshed.
		boolean restart = false;
		try {
			/*
			 * Only when there is actually a valid response, then we will
			 * attempt to update the local grid data.
			 */
			if (o != null) {

				// gts is copied both to preferences and to the static cache. setGts turns a
				// negative value into null.
				if (o.has("gts")) {
					long gts = o.getLong("gts");
					se.putLong("gts", gts);
					setGts(gts);
				}

				if (isOnline) {
					// The event is queued normally (immediately false), a send is attempted
					// (trySend true) and the send is not forced.
					logPromoNewsBqEvent(activity, "data-download-ok", null, FunNetworks.getBaseUrl(activity), false, true, false);
				}

				gridSuccess = true;

				// Each list uses its own copy rule; see the comments on the three arrays.
				for (int i = 0; i < gridPutStringParams.length; i++) {
					putString(se, baseUrl, o, gridPutStringParams[i], activity);
				}

				for (int i = 0; i < gridPutStringContainsRemoveParams.length; i++) {
					putStringContainsRemove(s, se, baseUrl, o, gridPutStringContainsRemoveParams[i], activity);
				}
				for (int i = 0; i < gridPutStringContainsRemoveParamsApps2.length; i++) {
					putStringContainsRemove(s, se, baseUrl, o, gridPutStringContainsRemoveParamsApps2[i], true, activity);
				}
				// Without "sDL", the next download falls back to the locale default list.
				if (o.has("sDL") == false) {
					if (!china) {
						hpl = new ArrayList<>(hplROW);
					} else {
						hpl = new ArrayList<>(hplCN);
					}
				} else {
					// With the dev server on, hpl keeps only the dev host, but "eUs" below is
					// still applied.
					if (!FunNetworks.useDevelServer()) {
						try {
							Logger.debug(TAG_GRID, "Generating new hpl list");
							SDLjson = o.getJSONObject("sDL");
							JSONArray bUs = new JSONArray();
							// bUs may be an array or a single string. A single string ends up in a
							// one-element array.
							try {
								bUs = SDLjson.getJSONArray("bUs");
							} catch (JSONException e) {
								bUs.put(SDLjson.getString("bUs"));
							}
							if (bUs.length() != 0) {
								hpl.clear();
								hplList = "";
								for (int i = 0; i < bUs.length(); i++) {
									hpl.add(i, String.valueOf(bUs.get(i)));
								}
								if (china) {
									for (int j = 0; j < hplCN.size(); j++) {
										if (!hpl.contains(hplCN.get(j))) {
											hpl.add(hplCN.get(j));
										}
									}
								} else {
									for (int j = 0; j < hplROW.size(); j++) {
										if (!hpl.contains(hplROW.get(j))) {
											hpl.add(hplROW.get(j));
										}
									}
								}
							}
						} catch (JSONException e) {
							Logger.debug(TAG, "hpl list error");
							hpl.clear();
							hpl = new ArrayList<>(hplROW);
							e.printStackTrace();
						}
					}
					try {
						// Fetches "sDL" here only when the block above was skipped and no earlier
						// download in this process set SDLjson.
						if (SDLjson == null) {
							SDLjson = o.getJSONObject("sDL");
						}
						if (SDLjson.has("eUs")) {
							try {
								// Each entry becomes an event URL for the tracker, keeping the
								// array order.
								JSONArray array = SDLjson.getJSONArray("eUs");
								List<String> eventUrls = new ArrayList<>(array.length());
								for (int i = 0; i < array.length(); i++) {
									eventUrls.add((String) array.get(i));
								}
								getBigQueryTracker().setEventUrl(activity, eventUrls);
							} catch (JSONException e) {
								// eUs may also be a single string
								getBigQueryTracker().setEventUrl(activity, Collections.singletonList(SDLjson.getString("eUs")));
							}
						}
					} catch (JSONException e) {
						Logger.debug(TAG, "Events url override error", e);
					}
				}
				// Joins with commas, so [a, b] becomes "a,b". That is the form the UNCHANGED
				// branch splits on the next download.
				hplList = "";
				for (int i = 0; i < hpl.size(); i++) {
					if (i == 0) {
						hplList += hpl.get(i);
					} else {
						hplList += ",";
						hplList += hpl.get(i);
					}
				}
				Logger.debug(TAG_GRID, "New hpl list: %s", hplList);
				FunNetworks.setHplList(activity, hplList);
				// Called again after the list is stored, so the version change counts as handled
				// even when no host was selected in the loop above.
				VersionCodeManager.onVersionChangeHandled(activity);
				if (o.has("uAC")) {
					UserAcquisitionConfiguration.onReceiveNewGrid(o.getJSONObject("uAC"), activity.getApplicationContext());
				}
				// The hash is replaced on every download and removed when the response lacks it;
				// getUdidHash reads it.
				if (o.has("uH")) {
					se.putString(UDID_HASH, o.getString("uH"));
				} else {
					se.remove(UDID_HASH);
				}
				if (o.has("pC")) {
					JSONObject pC = o.getJSONObject("pC");
					// sCCO defaults to true both when pC lacks it and when the response has no pC.
					if (pC.has("sCCO")) {
						se.putBoolean(SHOW_COUNTRY_CODE_OVERRIDE, pC.getBoolean("sCCO"));
					} else {
						se.putBoolean(SHOW_COUNTRY_CODE_OVERRIDE, true);
					}

					if (pC.has("iGC")) {
						// The consent grid data is stored first; ConsentTool is then told that a
						// new grid arrived.
						ConsentGrid.onReceiveNewGrid(pC.getJSONObject("iGC"), activity.getApplicationContext());
						ConsentTool.getInstance(activity.getApplicationContext()).onReceiveNewGrid();
					}

					if (pC.has(PRIVACY_POLICY_URL)) {
						se.putString(PRIVACY_POLICY_URL, pC.getString(PRIVACY_POLICY_URL));
					}
				} else {
					se.putBoolean(SHOW_COUNTRY_CODE_OVERRIDE, true);
				}

				if (o.has("uD")) {
					JSONObject uD = o.getJSONObject("uD");
					if (uD.has(GRID_COUNTRY_CODE)) {
						CountryManager.setGridCountryCode(activity, uD.getString(GRID_COUNTRY_CODE));
					}

					// A readable true or false is passed through. A value getBoolean rejects is
					// passed as null. A uD without the flag passes false. When there is no uD,
					// PayingUserUtil is not called at all.
					if (uD.has(IS_PAYING_USER)) {
						try {
							boolean isPayingUser = uD.getBoolean(IS_PAYING_USER);
							Logger.info(TAG, "Received isPayingUser flag from Grid: %s", isPayingUser);
							PayingUserUtil.onGridResponse(isPayingUser, EventBus.getInstance(), activity);
						} catch (Exception e) {
							Logger.warning(TAG, "Unable to save isPayingUserFlag; %s", uD.get(IS_PAYING_USER));
							PayingUserUtil.onGridResponse(null, EventBus.getInstance(), activity);
						}
					} else {
						PayingUserUtil.onGridResponse(false, EventBus.getInstance(), activity);
					}
				}

				try {
					// The value is kept only if it lies more than one hour ahead. For example, now
					// plus 30 minutes is dropped and any stored value removed, while now plus 2
					// hours is stored as a string. A non-numeric value makes parseLong throw and
					// is removed in the same way.
					if (o.has("nextGridTs")) {
						long newTimeCheckMillis = Long.parseLong(o.getString("nextGridTs"));
						long currentTimeMillis = System.currentTimeMillis();
						if (newTimeCheckMillis > currentTimeMillis + 1000 * 60 * 60) {
							se.putString("nextGridTs", "" + newTimeCheckMillis);
						} else {
							//don't set it
							if (s.contains("nextGridTs")) {
								se.remove("nextGridTs");
							}
						}
					} else {
						if (s.contains("nextGridTs")) {
							se.remove("nextGridTs");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (s.contains("nextGridTs")) {
						se.remove("nextGridTs");
					}
				}

				if (o.has("updateBanner")) {
					/* <update-banner> */
					try {
						// Kept only in memory, never in preferences, so the banner is gone after a
						// restart until the next download brings it.
						updateBanner = o.getJSONObject("updateBanner").toString();
					} catch (Exception e) {
						updateBanner = null;
					}
					/* </update-banner> */
				} else {
					updateBanner = null;
				}

				if (o.has("interstitialTimeout")) {
					try {
						// The top-level object wins. The ad section below fills this value only
						// while it is still null, which needs this block to run first.
						interstitialTimeout = o.getJSONObject("interstitialTimeout").toString();
					} catch (Exception e) {
						interstitialTimeout = null;
					}
				} else {
					interstitialTimeout = null;
				}

				/* <google-analytics> */
				se.putString("oldExperimentId", s.getString("experimentId", ""));
				// oldExperimentId has just been copied from the committed experimentId, before
				// this block may replace or remove it.
				if (o.has("ga")) {
					JSONObject ga = o.getJSONObject("ga");
					putStringContainsRemove(s, se, baseUrl, ga, "sampled", activity);
					putStringContainsRemove(s, se, baseUrl, ga, "trackAll", activity);
					putStringContainsRemove(s, se, baseUrl, ga, "experimentId", activity);
					putStringContainsRemove(s, se, baseUrl, ga, "splitIndex", activity);
					putStringContainsRemove(s, se, baseUrl, ga, JSON_GA_sRGA, activity);
				} else {
					if (s.contains("sampled")) {
						se.remove("sampled");
					}
					if (s.contains("trackAll")) {
						se.remove("trackAll");
					}
					if (s.contains("experimentId")) {
						se.remove("experimentId");
					}
					if (s.contains("splitIndex")) {
						se.remove("splitIndex");
					}
					if (s.contains(JSON_GA_sRGA)) {
						se.remove(JSON_GA_sRGA);
					}
				}
				/* </google-analytics> */

				/* <ad-params> */
				if (o.has("ad")) {
					JSONObject adObj = o.getJSONObject("ad");

					// The ad object's text goes both to the static cache and to preferences.
					adJsonString = adObj.toString();

					if (adJsonString != null) {
						se.putString("adJsonString", adJsonString);
					}

					if (adObj.has("o7Interstitials")) {
						// Stored as the JSON array text that
						// RESTClient.JSONArrayOrJSONObjectToJSONArray produces for the key.
						se.putString("o7Interstitials", RESTClient.JSONArrayOrJSONObjectToJSONArray(adObj, "o7Interstitials").toString());
					} else if (s.contains("o7Interstitials")) {
						se.remove("o7Interstitials");
					}

					// The integer seconds are used only when the top-level interstitialTimeout
					// gave nothing. For example, 30 becomes "30".
					if ((interstitialTimeout == null) && adObj.has("adDelayFirstInterstitialCallSec")) {
						try {
							interstitialTimeout = "" + adObj.getInt("adDelayFirstInterstitialCallSec");
						} catch (Exception e) {
							interstitialTimeout = null;
						}

					}

					// Kept in memory only and reset to null when the ad object lacks it.
					if (adObj.has("rewardedClipsCaps")) {
						try {
							rewardedClipsCaps = adObj.getJSONObject("rewardedClipsCaps").toString();
						} catch (Exception e) {
							rewardedClipsCaps = null;
						}
					} else {
						rewardedClipsCaps = null;
					}

				} else {
					if (s.contains("o7Interstitials")) {
						se.remove("o7Interstitials");
					}
					if (s.contains("adJsonString")) {
						se.remove("adJsonString");
					}
				}
				/* </ad-params> */
				/* <news> */
				if (!o.has("news")) {
					Logger.warning(TAG, "Did not get news JSON!");
				} else {
					// Fields passed true go through replaceApps2Maybe with the selected host.
					// appId is stored unchanged.
					JSONObject news = o.getJSONObject("news");
					Logger.warning(TAG, "Got news JSON: %s", news);
					putStringContainsRemove(s, se, baseUrl, news, "fullScreenNewsHtmlUrl", true, activity);
					putStringContainsRemove(s, se, baseUrl, news, "newsId", true, activity);
					putStringContainsRemove(s, se, baseUrl, news, "closeUrl", true, activity);
					putStringContainsRemove(s, se, baseUrl, news, "appId", activity);
					putStringContainsRemove(s, se, baseUrl, news, "url", true, activity);
					putStringContainsRemove(s, se, baseUrl, news, "videoUrl", true, activity);
					putStringContainsRemove(s, se, baseUrl, news, "impUrl", true, activity);
					try {
						// A missing or unreadable requiredConnectivity is stored as "none".
						se.putString("requiredConnectivity", news.getString("requiredConnectivity"));
					} catch (Exception e) {
						se.putString("requiredConnectivity", "none");
					}
					// timestamp is required. getLong throws without it, and that aborts the whole
					// download before se.apply().
					se.putLong("timestamp", news.getLong("timestamp"));
					// Resetting shown lets newly downloaded news be displayed again.
					se.putBoolean("shown", false);
					se.putLong("newsDownloaded", System.currentTimeMillis());
				}
				/* </news> */

				/* <grid> */
				if (s.contains("gridPage")) {
					se.remove("gridPage");
				}

				if (o.has("eAs")) {
					// Only the "id" of each event is kept. For example, [{"id":"a"},{"x":1}]
					// stores ["a"], because the second entry throws and is skipped.
					JSONArray newEvents = new JSONArray();
					JSONArray eventList = RESTClient.JSONArrayOrJSONObjectToJSONArray(o, "eAs");
					for (int j = 0; j < eventList.length(); j++) {
						try {
							JSONObject event = eventList.getJSONObject(j);
							String id = event.getString("id");
							newEvents.put(id);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					se.putString("eAs", newEvents.toString());
				} else {
					if (s.contains("eAs")) {
						se.remove("eAs");
					}
				}

				if (!o.has("grid")) {
					Logger.warning(TAG, "Did not get new grid JSON!");
					if (s.contains("buttons")) {
						se.remove("buttons");
					}
				} else {
					// Without "grid", only the stored buttons are removed. gridTs,
					// gridCloseAfterClick and bP keep their old values.
					JSONObject jsonObject = o.getJSONObject("grid");
					Logger.warning(TAG, "Got new grid JSON: %s", jsonObject);

					// The grid's fullScreenNewsHtmlUrl is stored under the gridHtmlUrl key. This
					// runs after the top-level list, so a value present here replaces the
					// top-level one.
					putStringContainsRemove(s, se, baseUrl, jsonObject, "fullScreenNewsHtmlUrl", "gridHtmlUrl", true, activity);

					if (jsonObject.has("buttons")) {
						JSONArray buttons = RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonObject, "buttons");
						se.putString("buttons", buttons.toString());
						for (int j = 0; j < buttons.length(); j++) {
							// The size token "60.png" is replaced by the grid_button_size string.
							// With a size of 90, ".../x60.png" becomes ".../x90.png" before the
							// host rewrite. These icon URLs are fetched after a successful
							// download.
							final String iconUrl = FunNetworks.replaceApps2Maybe(buttons.getString(j).replace("60.png", activity.getString(R.string.grid_button_size) + ".png" ), baseUrl, activity);
							banners.add(iconUrl);
						}
					} else {
						if (s.contains("buttons")) {
							se.remove("buttons");
						}
					}

					// The grid's timestamp is required. getLong throws without it and aborts the
					// download before se.apply().
					se.putLong("gridTs", jsonObject.getLong("timestamp"));
					// Defaults to true when closeAfterClick is absent.
					se.putBoolean("gridCloseAfterClick", jsonObject.optBoolean("closeAfterClick", true));
					if (jsonObject.has("bP")) {
						se.putString("bP", jsonObject.getString("bP"));
					} else if (s.contains("bP")) {
						se.remove("bP");
					}
				}
				/* </grid> */

				/* <ad-provider-priority> */
				if (o.has("adProviderPriority")) {
					// Unlike most sections, an absent key keeps the old stored priority.
					// setupAdProviders in the finally block reads it.
					se.putString("adProviderPriority", RESTClient.JSONArrayOrJSONObjectToJSONArray(o, "adProviderPriority").toString());
				}
				/* </ad-provider-priority> */

				/* <video-ads-providers-priority> */
				boolean isVideoAdProvidersPresent = o.has("videoAdProviders");
				if (isVideoAdProvidersPresent) {
					se.putString("videoAdProviders", RESTClient.JSONArrayOrJSONObjectToJSONArray(o, "videoAdProviders").toString());
				}
				/* </video-ads-providers-priority> */

				/* <useAppCircle> */
				if (o.has(JSON_USE_APP_CIRCLE)) {
					se.putBoolean(JSON_USE_APP_CIRCLE, o.getBoolean(JSON_USE_APP_CIRCLE));
				} else if (s.contains(JSON_USE_APP_CIRCLE)) {
					se.remove(JSON_USE_APP_CIRCLE);
				}
				/* </useAppCircle> */

				/* <iapuPacks> */
				if (o.has(IAPU_PACKS)) {
					iapuPacksJsonString = RESTClient.JSONArrayOrJSONObjectToJSONArray(o, IAPU_PACKS).toString();
					// The hash covers the pack text plus the device UDID, so isGridIntegrityOK
					// detects stored text that no longer matches either.
					String sha1 = Util.SHA1(iapuPacksJsonString + Util.getUDID(activity, false));
					se.putString(IAPU_PACKS, iapuPacksJsonString);
					se.putString(IAPU_PACKS + "H", sha1);
				} else if (s.contains(IAPU_PACKS)) {
					se.remove(IAPU_PACKS);
				}
				/* </iapuPacks> */

				/* <shopItems> */
				if (o.has(SHOP_ITEMS)) {
					shopItemsJsonString = RESTClient.JSONArrayOrJSONObjectToJSONArray(o, SHOP_ITEMS).toString();
					se.putString(SHOP_ITEMS, shopItemsJsonString);
				} else if (s.contains(SHOP_ITEMS)) {
					se.remove(SHOP_ITEMS);
				}
				/* </shopItems> */

				/* <songsStores> */
				if (o.has(JSON_SONGS_STORES)) {
					// A failure here is printed and only this key is skipped.
					try {
						se.putString(JSON_SONGS_STORES, RESTClient.JSONArrayOrJSONObjectToJSONArray(o, JSON_SONGS_STORES).toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				/* </songsStores> */

				/* <addonInventory> */
				if (o.has("storeInventory")) {
					try {
						JSONObject addonInventory = o.getJSONObject("storeInventory");
						// dlBaseUrl and addOnNumberLimit are required. If either one is missing,
						// the catch skips the rest of the inventory, while puts already made stay
						// on the editor.
						se.putString(JSON_ADDON_DLBASEURL, addonInventory.getString("dlBaseUrl"));
						se.putInt(JSON_ADDON_LIMIT, addonInventory.getInt("addOnNumberLimit"));
						if (addonInventory.has("withdrawnAddOnIds")) {
							se.putString(JSON_ADDON_WITHDRAWN_LIST, RESTClient.JSONArrayOrJSONObjectToJSONArray(addonInventory, "withdrawnAddOnIds").toString());
						}
						if (addonInventory.has("additionalBackgrounds")) {
							se.putString(JSON_ADDON_ADDITIONAL_BACKGROUNDS, RESTClient.JSONArrayOrJSONObjectToJSONArray(addonInventory, "additionalBackgrounds").toString());
						}
						if (addonInventory.has("balanceAndStock")) {
							se.putString(JSON_BALANCE_AND_STOCK, addonInventory.getJSONObject("balanceAndStock").toString());
						}
						if (addonInventory.has("categories")) {
							se.putString(JSON_ADDON_CATEGORY_LIST, RESTClient.JSONArrayOrJSONObjectToJSONArray(addonInventory, "categories").toString());
						}

						if (addonInventory.has("addOns")) {
							// Written directly to data files by Util.storeData rather than through
							// se, so these files are not undone if a later section aborts the
							// apply. The hash pairs the content with the device UDID for
							// isGridIntegrityOK.
							String jsonAddonListString = RESTClient.JSONArrayOrJSONObjectToJSONArray(addonInventory, "addOns").toString();
							String sha1 = Util.SHA1(jsonAddonListString + Util.getUDID(activity, false));
							Util.storeData(activity, JSON_ADDON_LIST, jsonAddonListString);
							Util.storeData(activity, JSON_ADDON_LIST + "H", sha1);
						}
						if (addonInventory.has("showCategories")) {
							se.putBoolean(JSON_ADDON_SHOW_CATEGORIES, addonInventory.getBoolean("showCategories"));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				/* </addonInventory> */

				/* <cdnItemsConfigurationJsonString> */
				if (o.has("cIsCs")) {
					cdnItemsConfigurationJsonString = RESTClient.JSONArrayOrJSONObjectToJSONArray(o, "cIsCs").toString();
					se.putString("cdnItemsConfigurationJsonString", cdnItemsConfigurationJsonString);
				} else if (s.contains("cdnItemsConfigurationJsonString")) {
					se.remove("cdnItemsConfigurationJsonString");
				}
				/* </cdnItemsConfigurationJsonString> */

				/* <ext> */
				if (o.has("ext")) {
					JSONObject ext = o.getJSONObject("ext");

					// The ext object's raw text goes to the static cache and to preferences, and
					// selected fields are also copied out below under their own keys.
					extJsonString = ext.toString();
					if (extJsonString != null) {
						se.putString("extJsonString", extJsonString);
					}

					putStringContainsRemove(s, se, baseUrl, ext, "infoBuyUrl", true, activity);
					putStringContainsRemove(s, se, baseUrl, ext, "eFN", true, activity);
					putStringContainsRemove(s, se, baseUrl, ext, "sFN", true, activity);
					putStringContainsRemove(s, se, baseUrl, ext, "iFN", true, activity);
					putStringContainsRemove(s, se, baseUrl, ext, "dFN", true, activity);
					putStringContainsRemove(s, se, baseUrl, ext, "aFN", true, activity);
					putStringContainsRemove(s, se, baseUrl, ext, "cFN", true, activity);
					putStringContainsRemove(s, se, baseUrl, ext, "yFN", true, activity);
					if (ext.has(JSON_PROMO_VIDEOS)) {
						se.putString(JSON_PROMO_VIDEOS, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, JSON_PROMO_VIDEOS).toString());
					} else if (s.contains(JSON_PROMO_VIDEOS)) {
						se.remove(JSON_PROMO_VIDEOS);
					}

					if (ext.has(EXTERNAL_GAMES)) {
						se.putString(EXTERNAL_GAMES, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, EXTERNAL_GAMES).toString());
					} else if (s.contains(EXTERNAL_GAMES)) {
						se.remove(EXTERNAL_GAMES);
					}

					if (ext.has(PUZZLES_PACKS)) {
						se.putString(PUZZLES_PACKS, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, PUZZLES_PACKS).toString());
					} else if (s.contains(PUZZLES_PACKS)) {
						se.remove(PUZZLES_PACKS);
					}

					if (ext.has(PUZZLES_BUNDLE_PACKS)) {
						se.putString(PUZZLES_BUNDLE_PACKS, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, PUZZLES_BUNDLE_PACKS).toString());
					} else if (s.contains(PUZZLES_BUNDLE_PACKS)) {
						se.remove(PUZZLES_BUNDLE_PACKS);
					}

					if (ext.has(CLIMBER_PRICES)) {
						se.putString(CLIMBER_PRICES, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, CLIMBER_PRICES).toString());
					} else if (s.contains(CLIMBER_PRICES)) {
						se.remove(CLIMBER_PRICES);
					}

					if (ext.has(GROOVERACER_PACKS_ON_SALE)) {
						se.putString(GROOVERACER_PACKS_ON_SALE, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, GROOVERACER_PACKS_ON_SALE).toString());
					} else if (s.contains(GROOVERACER_PACKS_ON_SALE)) {
						se.remove(GROOVERACER_PACKS_ON_SALE);
					}

					if (ext.has(GROOVERACER_BUNDLE)) {
						se.putString(GROOVERACER_BUNDLE, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, GROOVERACER_BUNDLE).toString());
					} else if (s.contains(GROOVERACER_BUNDLE)) {
						se.remove(GROOVERACER_BUNDLE);
					}

					if (ext.has(SWAMPATTACK_SPECIAL_OFFERS)) {
						se.putString(SWAMPATTACK_SPECIAL_OFFERS, RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, SWAMPATTACK_SPECIAL_OFFERS).toString());
					} else if (s.contains(SWAMPATTACK_SPECIAL_OFFERS)) {
						se.remove(SWAMPATTACK_SPECIAL_OFFERS);
					}

					// false means these values are stored as they come, with no host rewrite.
					putStringContainsRemove(s, se, baseUrl, ext, SWAMPATTACK_MAX_REWARDED_ADS, false, activity);
					putStringContainsRemove(s, se, baseUrl, ext, SWAMPATTACK_REWARDED_ADS_TIME_FRAME_IN_SEC, false, activity);
					putStringContainsRemove(s, se, baseUrl, ext, SWAMPATTACK_BASE_MULTIPLAYER_DIFFICULTY, false, activity);
					putStringContainsRemove(s, se, baseUrl, ext, SWAMPATTACK_MIN_STEP_FOR_MULTIPLAYER, false, activity);
					putStringContainsRemove(s, se, baseUrl, ext, SWAMPATTACK_DOWNLOAD_CONTENT_INDEX, false, activity);
					putStringContainsRemove(s, se, baseUrl, ext, SWAMPATTACK_ABTESTGROUP, false, activity);

					if (ext.has(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE)) {
						se.putBoolean(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE, ext.getBoolean(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE));
					} else if (s.contains(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE)) {
						se.remove(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE);
					}

					if (ext.has(SWAMPATTACK_CDN_DOWNLOAD_ALL)) {
						se.putBoolean(SWAMPATTACK_CDN_DOWNLOAD_ALL, ext.getBoolean(SWAMPATTACK_CDN_DOWNLOAD_ALL));
					} else if (s.contains(SWAMPATTACK_CDN_DOWNLOAD_ALL)) {
						se.remove(SWAMPATTACK_CDN_DOWNLOAD_ALL);
					}

					if (ext.has(SWAMPATTACK_UPSELL)) {
						se.putBoolean(SWAMPATTACK_UPSELL, ext.getBoolean(SWAMPATTACK_UPSELL));
					} else if (s.contains(SWAMPATTACK_UPSELL)) {
						se.remove(SWAMPATTACK_UPSELL);
					}

					if (ext.has(SWAMPATTACK_IAPENABLED)) {
						se.putBoolean(SWAMPATTACK_IAPENABLED, ext.getBoolean(SWAMPATTACK_IAPENABLED));
					} else if (s.contains(SWAMPATTACK_IAPENABLED)) {
						se.remove(SWAMPATTACK_IAPENABLED);
					}

					if (ext.has("jigtyUrl")) {
						se.putString("jigtyUrl", RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, "jigtyUrl").toString());
					} else if (s.contains("jigtyUrl")) {
						se.remove("jigtyUrl");
					}

					putStringContainsRemove(s, se, baseUrl, ext, PUZZLES_DOWNLOAD_BASE_URL, true, activity);

					if (ext.has("fHC")) {
						try {
							JSONObject fHC = ext.getJSONObject("fHC");
							// Each fHC field is stored under "fHC-" plus its name, so these keys
							// can be cleared as a group when fHC is absent.
							putStringContainsRemove(s, se, baseUrl, fHC, "t", "fHC-t", true, activity);
							putStringContainsRemove(s, se, baseUrl, fHC, "nCT", "fHC-nCT", true, activity);
							putStringContainsRemove(s, se, baseUrl, fHC, "mS", "fHC-mS", true, activity);
							putStringContainsRemove(s, se, baseUrl, fHC, "d", "fHC-d", true, activity);
							putStringContainsRemove(s, se, baseUrl, fHC, "tS", "fHC-tS", true, activity);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						if (s.contains("fHC-t")) {
							se.remove("fHC-t");
						}
						if (s.contains("fHC-nCT")) {
							se.remove("fHC-nCT");
						}
						if (s.contains("fHC-mS")) {
							se.remove("fHC-mS");
						}
						if (s.contains("fHC-d")) {
							se.remove("fHC-d");
						}
						if (s.contains("fHC-tS")) {
							se.remove("fHC-tS");
						}

					}

					if (ext.has("rB9L")) {
						se.putString("rB9L", ext.getString("rB9L"));
					} else if (s.contains("rB9L")) {
						se.remove("rB9L");
					}

					if (ext.has("nPF")) {
						se.putString("nPF", ext.getString("nPF"));
					} else if (s.contains("nPF")) {
						se.remove("nPF");
					}

					// Only written, never removed, so an earlier value survives a response without
					// it.
					if (ext.has(CANCEL_SUBSCRIPTION_KEY)) {
						se.putString(CANCEL_SUBSCRIPTION_KEY, ext.getString(CANCEL_SUBSCRIPTION_KEY));
					}
					
					if (ext.has(NATIVE_AD_LABEL)) {
						se.putBoolean(NATIVE_AD_LABEL, ext.getBoolean(NATIVE_AD_LABEL));
					} else {
						// Removed whenever ext lacks it, so shouldShowAdLabel falls back to its
						// default of true.
						se.remove(NATIVE_AD_LABEL);
					}
				} else if (s.contains("extJsonString")) {
					// Without "ext", only the raw extJsonString is removed. The keys copied out of
					// ext keep their stored values.
					se.remove("extJsonString");
				}
				/* </ext> */

				if (o.has(REWARD_TARGET_GAMES)) {
					se.putString(REWARD_TARGET_GAMES, RESTClient.JSONArrayOrJSONObjectToJSONArray(o, REWARD_TARGET_GAMES).toString());
				} else {
					if (s.contains(REWARD_TARGET_GAMES)) {
						se.remove(REWARD_TARGET_GAMES);
					}
				}

				if (o.has(SHARING_PROMO_TEXT)) {
					// Only written when present, so an older promo text list survives a response
					// without it.
					se.putString(SHARING_PROMO_TEXT, RESTClient.JSONArrayOrJSONObjectToJSONArray(o, SHARING_PROMO_TEXT).toString());
				}

				se.putInt("gridDataVersion", Util.getVersionCode(activity));
				se.putBoolean("lastConnectivityWasWifi", Util.isWifi(activity));
				// Marks this download as the latest. handleUIDchange may later put back the value
				// from before the download.
				se.putLong("lastGridDownload", System.currentTimeMillis());

				/* <video-gallery> */
				if (o.has(JSON_VIDEO_LIST)) {
					try {
						// Stored to a data file. An IOException leaves the list timestamp
						// unchanged.
						Util.storeData(activity, JSON_VIDEO_LIST, o.getString(JSON_VIDEO_LIST));
						se.putLong(PREFS_VIDEO_LIST_TIMESTAMP, System.currentTimeMillis());
					} catch (IOException e) {
						// Ignored
					}
				}

				if (Logger.isDebugEnabled()) {
					Logger.debug("vgl: has video gallery list = %s", o.has(JSON_VIDEO_LIST));
					// Reads committed preferences before se.apply(), so it shows the timestamp
					// from before this download.
					Logger.debug("vgl: vgs = %s", activity.getSharedPreferences(PREFS, 0).getLong(PREFS_VIDEO_LIST_TIMESTAMP, 0));
				}
				/* </video-gallery> */

				/* <app-sharing> */
				if (o.has(JSON_IMAGE_SHARING_LIST)) {
					// These sharing lists are stored as the raw strings from the response.
					se.putString(JSON_IMAGE_SHARING_LIST, o.getString(JSON_IMAGE_SHARING_LIST));
				} else if (s.contains(JSON_IMAGE_SHARING_LIST)) {
					se.remove(JSON_IMAGE_SHARING_LIST);
				}

				if (o.has(JSON_VIDEO_SHARING_LIST)) {
					se.putString(JSON_VIDEO_SHARING_LIST, o.getString(JSON_VIDEO_SHARING_LIST));
				} else if (s.contains(JSON_VIDEO_SHARING_LIST)) {
					se.remove(JSON_VIDEO_SHARING_LIST);
				}

				if (o.has(JSON_VIDEO_SENDING_LIST)) {
					se.putString(JSON_VIDEO_SENDING_LIST, o.getString(JSON_VIDEO_SENDING_LIST));
				} else if (s.contains(JSON_VIDEO_SENDING_LIST)) {
					se.remove(JSON_VIDEO_SENDING_LIST);
				}

				if (o.has(JSON_LINK_SHARING_LIST)) {
					se.putString(JSON_LINK_SHARING_LIST, o.getString(JSON_LINK_SHARING_LIST));
				} else if (s.contains(JSON_LINK_SHARING_LIST)) {
					se.remove(JSON_LINK_SHARING_LIST);
				}

				if (o.has(JSON_INVITE_SHARING_LIST)) {
					se.putString(JSON_INVITE_SHARING_LIST, o.getString(JSON_INVITE_SHARING_LIST));
				} else if (s.contains(JSON_INVITE_SHARING_LIST)) {
					se.remove(JSON_INVITE_SHARING_LIST);
				}

				/* </app-sharing> */

				/* <tissue-roll-background> */
				if (o.has(JSON_TOILET_PAPER_TEXTURE_LINK)) {
					se.putString(JSON_TOILET_PAPER_TEXTURE_LINK, o.getString(JSON_TOILET_PAPER_TEXTURE_LINK));
				} else if (s.contains(JSON_TOILET_PAPER_TEXTURE_LINK)) {
					se.remove(JSON_TOILET_PAPER_TEXTURE_LINK);
				}
				/* </tissue-roll-background> */

				/* <info-buyouts> */
				if (o.has(JSON_INFO_SHOP_URL)) {
					// Only written, never removed.
					se.putString(JSON_INFO_SHOP_URL, o.getString(JSON_INFO_SHOP_URL));
				}
				if (o.has(JSON_INFO_WEBSITE_URL)) {
					se.putString(JSON_INFO_WEBSITE_URL, o.getString(JSON_INFO_WEBSITE_URL));
				}
				/* </info-buyouts> */

				/* <age-screen> */
				if (o.has(JSON_AGE_SCREEN)) {
					// Only written when present, so a response without these flags leaves the
					// stored ones in place.
					se.putBoolean(JSON_AGE_SCREEN, o.getBoolean(JSON_AGE_SCREEN));
				}
				if (o.has(JSON_AGE_SCREEN_RECORDING)) {
					se.putBoolean(JSON_AGE_SCREEN_RECORDING, o.getBoolean(JSON_AGE_SCREEN_RECORDING));
				}
				if (o.has(JSON_AGE_OPT_IN)) {
					se.putBoolean(JSON_AGE_OPT_IN, o.getBoolean(JSON_AGE_OPT_IN));
				}
				/* </age-screen> */


				/* <event-manager> */
				if (o.has(JSON_ACTIVE_EVENT_GROUPS)) {
					se.putString(JSON_ACTIVE_EVENT_GROUPS, RESTClient.JSONArrayOrJSONObjectToJSONArray(o, JSON_ACTIVE_EVENT_GROUPS).toString());
				}
				/* </event-manager> */


				/* <report-config> */
				if (o.has("cR")) {
					JSONObject cR = o.getJSONObject("cR");
					putStringContainsRemove(s, se, baseUrl, cR, SEND_ERROR_REPORT_ENABLED, activity);
					putStringContainsRemove(s, se, baseUrl, cR, SEND_ANR_REPORT_ENABLED, activity);
					putStringContainsRemove(s, se, baseUrl, cR, SEND_NON_FATAL_REPORT_ENABLED, activity);
				} else {
					if (s.contains(SEND_ERROR_REPORT_ENABLED)) {
						se.remove(SEND_ERROR_REPORT_ENABLED);
					}
					if (s.contains(SEND_ANR_REPORT_ENABLED)) {
						se.remove(SEND_ANR_REPORT_ENABLED);
					}
					if (s.contains(SEND_NON_FATAL_REPORT_ENABLED)) {
						se.remove(SEND_NON_FATAL_REPORT_ENABLED);
					}
				}
				/* </report-config> */

				/* <JSON-response> */
				if (s.contains(FILE_JSON_RESPONSE)) {
					// The full response lives in data files rather than preferences, so any older
					// preference copy is dropped. periodicAdListDownloadMaybe reads the
					// "jsonResponse" file and its modification time.
					se.remove(FILE_JSON_RESPONSE);
				}
				final String jsonReponse = o.toString();
				Util.storeData(activity, FILE_JSON_RESPONSE, jsonReponse);
				Util.storeData(activity, FILE_JSON_RESPONSE_UNITY, jsonReponse);

				// The remote config manager receives the same text that was just stored.
				remoteConfigManager.processNetworkResponse(jsonReponse);
				/* </JSON-response> */

				se.apply();

				// Runs after se.apply(), so its own write of the pre-download lastGridDownload and
				// newsTs comes last and replaces the current time written above.
				restart = handleUIDchange(activity, o, lastGridDownload, newsTs);
				
				// The wheel rewards are stored in their own preferences file, and only when both
				// values are present.
				if (o.has(JSON_WHEEL_REWARD_NORMAL) && o.has(JSON_WHEEL_REWARD_PUSH)) {
					SharedPreferences.Editor spinE = activity.getSharedPreferences(GridManager.PREFS_WHEEL, 0).edit();
					spinE.putString(JSON_WHEEL_REWARD_NORMAL, o.getString(JSON_WHEEL_REWARD_NORMAL));
					spinE.putString(JSON_WHEEL_REWARD_PUSH, o.getString(JSON_WHEEL_REWARD_PUSH));
					spinE.apply();
				}

				DebugUtils.showOverriddenGridToast(o, activity);

				// Cleared before cmd so that code run by downloadFinished already sees no download
				// in progress.
				isDownloading = false;
				// This is the first run of cmd, which triggers gridSetup.downloadFinished. The
				// later run in setupGrid is ignored.
				cmd.run();

				// A forced refresh is cleared only after a download of that kind has succeeded.
				if (gridRefreshReason == gridSetup.getGridForceRefresh()) {
					gridSetup.clearGridForceRefresh();
				}

				// After a uid change, all of this waits for the repeated download under the new
				// uid.
				if (!restart) {
					bqTracker.onGridLoad();

					AgeGateInfo.onGridUpdate(activity.getApplicationContext());

					if (onGridDownloadedCallback != null && activity instanceof Activity) {
						final boolean firstInstall = o.optBoolean("firstInstall");
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
								String gridBadgeTimestamp = prefs.getString(PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP, "");
								String prevShownVideoGalleryTimeStamp = prefs.getString(PREFS_VIDEO_GALLERY_BADGE_SHOWN_TIMESTAMP, "");

								// When the badge shown last matches the grid's badge timestamp,
								// for example both "123", the badge text is emptied so it does not
								// show again. An empty shown timestamp never clears it.
								if (!prevShownVideoGalleryTimeStamp.equals("") && prevShownVideoGalleryTimeStamp.equals(gridBadgeTimestamp)) {
									prefs.edit().putString(PREFS_VIDEO_GALLERY_BADGE, "").apply();
								}

								onGridDownloadedCallback.onGridDownloaded(firstInstall);
							}
						});
					}

					for (String banner : banners) {
						// Each icon is loaded from the cache first. If that fails it is
						// downloaded, with one more try when the first download returns null. A
						// malformed URL throws and ends in the error callback.
						if (Util.loadImage(activity, new URL(banner)) == null) {
							if (Util.downloadToFile(activity, new URL(banner)) == null) {
								Util.downloadToFile(activity, new URL(banner));
							}
						}
					}

					// Runs after the callbacks are posted and the icons fetched, and only when the
					// download did not restart.
					doConnectivityTesting(activity, o);
				}
			} else {
				// Reached when no host produced a response; the message goes to the error
				// callback.
				throw new Exception("Grid could not be downloaded from GAE" + "");
			}
		} catch (final Exception e) {
			Logger.warning(TAG, e.getMessage(), e);
			if (onGridErrorCallback != null && activity instanceof Activity) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onGridErrorCallback.onGridError(e.getMessage());
					}
				});
			}
		} finally {
			// Cleared on every path, including failures.
			isDownloading = false;
			// The first-run session event is sent immediately and forced out, and this happens
			// even when the download restarts for a new uid.
			if (o != null && o.optBoolean("firstInstall")) {
				BigQueryEvent.Builder builder = new BigQueryEvent.Builder("session", "first-run");
				bqTracker.addEvent(builder.build(activity), true);
				bqTracker.sendEventsToBackend(true);
				Logger.debug("First install!");
			}

			// Also runs after failures, so the grid button appears and the ad providers are set up
			// again from whatever is stored.
			if (!restart) {
				if (gridSetup != null) {
					gridSetup.showGridButton();
				}

				// Update provider information for all ad instances.
				setupAdProviders(adProvidersCallback, activity, true);
				setupVideoAdProviders(videoAdProvidersCallback, activity, true);
			}
		}

		return restart;
	}

	/**
	 * When the response carries "generatedUid", the switch is logged from old uid to new and the
	 * new uid is set through FunNetworks. lastGridDownload and newsTs are restored to their values
	 * from before this download, so the repeated request goes out as if this one had not happened.
	 * Returns true only in that case. A JSON error returns false and the download proceeds as
	 * normal.
	 */
	private static boolean handleUIDchange(Activity activity, JSONObject o, long lastGridDownload, long newsTs) {
		String oldUid = null;
		String generatedUid = null;
		try {
			if (o.has("generatedUid")) {
				oldUid = Util.getUID();
				generatedUid = o.getString("generatedUid");

				logPromoNewsBqEvent(activity, "uid-change", null, null);
				UidEventTracker.logEvent(activity, "change", generatedUid, oldUid);
				activity.getSharedPreferences(PREFS, 0).edit().putLong("lastGridDownload", lastGridDownload).putLong("newsTs", newsTs).apply();
				Logger.debug("==UID==", "Setting UID from grid: %s", generatedUid);
				FunNetworks.setUID(activity, generatedUid);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static boolean putString(SharedPreferences.Editor se, String baseUrl, JSONObject o, String prefsName, Context context) {
		return putString(se, baseUrl, o, prefsName, prefsName, false, context);
	}

	private static boolean putString(SharedPreferences.Editor se, String baseUrl, JSONObject o, String prefsName, boolean replaceApps2, Context context) {
		return putString(se, baseUrl, o, prefsName, prefsName, replaceApps2, context);
	}

	/**
	 * Returns true only when a value was written. getString renders non-string values as text, so
	 * 5 is stored as "5". false means the key is absent or unreadable.
	 */
	private static boolean putString(SharedPreferences.Editor se, String baseUrl, JSONObject o, String oName, String prefsName, boolean replaceApps2, Context context) {
		if (o.has(oName)) {
			try {
				String s = o.getString(oName);

				Logger.debug(TAG, "putString(): %s = %s", oName, s);

				if (replaceApps2) {
					se.putString(prefsName, FunNetworks.replaceApps2Maybe(s, baseUrl, context));
				} else {
					se.putString(prefsName, s);
				}

				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private static void putStringContainsRemove(SharedPreferences s, SharedPreferences.Editor se, String baseUrl, JSONObject o, String prefsName, Context context) {
		putStringContainsRemove(s, se, baseUrl, o, prefsName, prefsName, false, context);
	}

	private static void putStringContainsRemove(SharedPreferences s, SharedPreferences.Editor se, String baseUrl, JSONObject o, String prefsName, boolean replaceApps2, Context context) {
		putStringContainsRemove(s, se, baseUrl, o, prefsName, prefsName, replaceApps2, context);
	}

	/**
	 * Removal happens only for keys the committed preferences contain. For example, with
	 * "subscribed" absent from the response but stored earlier, it is removed; if it was never
	 * stored, nothing is queued.
	 */
	private static void putStringContainsRemove(SharedPreferences s, SharedPreferences.Editor se, String baseUrl, JSONObject o, String oName, String prefsName, boolean replaceApps2, Context context) {
		if (!putString(se, baseUrl, o, oName, prefsName, replaceApps2, context)) {
			if (s.contains(prefsName)) {
				se.remove(prefsName);
			}
		}
	}

	/**
	 * In update mode, the call stamps the current time and returns false. Otherwise it returns
	 * true once 18 hours have passed since the stamp; a missing stamp reads as 0, so the grid
	 * shows.
	 */
	public static boolean showFreeGridAtStartup(Context context, boolean isUpdateMode) {
		SharedPreferences s = context.getSharedPreferences(PREFS, 0);
		if (!isUpdateMode) {
			long gridShownTimestamp = s.getLong("gridShownTimestamp", 0);
			return System.currentTimeMillis() - gridShownTimestamp >= GRID_SHOW_INTERVAL_MILLIS;
		} else {
			// Set the current timestamp here
			SharedPreferences.Editor editor = s.edit();
			editor.putLong("gridShownTimestamp", System.currentTimeMillis());
			editor.apply();
			return false;
		}
	}

	/**
	 * Each stored payload must match the SHA-1 of its text plus the device UDID. A payload that is
	 * missing counts as intact. A payload without a hash counts as broken. A retrieval IOException
	 * leaves both values null, which counts as intact.
	 */
	public boolean isGridIntegrityOK() {
		boolean gridIntegrityOk = true;
		boolean iapuPacksIntegrityOk = true;
		boolean addOnListIntegrityOk = true;

		SharedPreferences prefs = activity.getSharedPreferences(GridManager.PREFS, 0);
		String iapuPacks = prefs.getString(IAPU_PACKS, null);
		String iapuPacksHash = prefs.getString(IAPU_PACKS + "H", null);
		if (iapuPacks != null) {
			String sha1Iapu = Util.SHA1(iapuPacks + Util.getUDID(activity, false));
			if (iapuPacksHash == null || !sha1Iapu.equals(iapuPacksHash)) {
				iapuPacksIntegrityOk = false;
			}
		}

		String addOnList = null;
		String addOnListHash = null;

		try {
			addOnList = Util.retrieveData(activity, JSON_ADDON_LIST);
			addOnListHash = Util.retrieveData(activity, JSON_ADDON_LIST + "H");
		} catch (IOException e) {
			Logger.error(TAG, "", e);
		}
		if (addOnList != null) {
			String sha1AddList = Util.SHA1(addOnList + Util.getUDID(activity, false));
			if (addOnListHash == null || !sha1AddList.equals(addOnListHash)) {
				addOnListIntegrityOk = false;
			}
		}

		gridIntegrityOk = addOnListIntegrityOk && iapuPacksIntegrityOk;

		return gridIntegrityOk;
	}

	public OnGridReadyCallback getOnGridReadyCallback() {
		return onGridReadyCallback;
	}

	public void setOnGridReadyCallback(OnGridReadyCallback onGridReadyCallback) {
		this.onGridReadyCallback = onGridReadyCallback;
	}

	public void setOnVideoGalleryReadyCallback(OnVideoGalleryReadyCallback callback) {
		onVideoGalleryReadyCallback = callback;
	}

	public void setOnGridDownloadedCallback(OnGridDownloadedCallback onGridDownloadedCallback) {
		this.onGridDownloadedCallback = onGridDownloadedCallback;
	}

	public void setOnGridErrorCallback(OnGridErrorCallback onGridErrorCallback) {
		this.onGridErrorCallback = onGridErrorCallback;
	}

	public GridSetup getGridSetup() {
		return gridSetup;
	}

	public static boolean isDownloading() {
		return isDownloading;
	}

	public static boolean isNineLivesCampaign(Context context) {
		boolean isRewardedNineLives = false;
		SharedPreferences prefs = context.getSharedPreferences(GridManager.PREFS, 0);
		// Only the exact lowercase string "true" enables the campaign; a missing key reads as
		// "false".
		if (prefs.getString("rB9L", "false").equals("true")) {
			return true;
		}

		return isRewardedNineLives;
	}

	public static boolean isNewPixelFormatEnabled(Context context) {
		// Enabled unless the stored "nPF" is some value other than the exact string "true"; a
		// missing key counts as enabled.
		return context.getSharedPreferences(GridManager.PREFS, 0).getString("nPF", "true").equals("true");
	}

	// Whether native ads show the ad label
	public static boolean shouldShowAdLabel(Context context) {
		return context.getSharedPreferences(GridManager.PREFS, 0).getBoolean(NATIVE_AD_LABEL, true);
	}

	public static String getUdidHash(Context context) {
		return context.getSharedPreferences(GridManager.PREFS, 0).getString(UDID_HASH, null);
	}

	public static String getABTestingConfiguration(Context context) {
		String abTest = "NORMAL";
		// "bP" comes from the grid object and defaults to "NORMAL" when absent.
		abTest = context.getSharedPreferences(GridManager.PREFS, 0).getString("bP", "NORMAL");
		return abTest;
	}

	public static String getGridHtmlUrl(Context context) {
		String gridUrl = context.getSharedPreferences(GridManager.PREFS, 0).getString("gridHtmlUrl", null);
		return gridUrl;
	}

	public static String getShopHtmlUrl(Context context) {
		String shopUrl = context.getSharedPreferences(GridManager.PREFS, 0).getString("buttonShopUrl", null);
		return shopUrl;
	}

	/**
	 * Remembers the last session id that had no entry, for the fallback in getPromoSharingText.
	 * Being static, it carries over between calls.
	 */
	public static String oldId = "default";

	/**
	 * Fallback chain, traced for promo "p" and session "s". If "p" is missing, the call retries
	 * with promo "default". If session "s" is missing, oldId becomes "s" and the call retries with
	 * ("p", "default"). If that entry is also missing, it tries ("default", "s"). When every
	 * lookup fails it returns a single space, and any exception, such as no stored list, also
	 * gives " ".
	 */
	public static String getPromoSharingText(Activity activity, String promoId, String sessionId, Object... args) {
		SharedPreferences s = activity.getSharedPreferences(GridManager.PREFS, 0);

		try {
			JSONArray promoList = new JSONArray(s.getString(SHARING_PROMO_TEXT, null));
			JSONObject promo = RESTClient.findJSONObjectWithId(promoList, "name", promoId);
			if (promo == null) {
				if (!promoId.equals("default")) {
					return getPromoSharingText(activity, "default", sessionId, args);
				} else {
					return " ";
				}
			}

			JSONArray promoList2 = RESTClient.JSONArrayOrJSONObjectToJSONArray(promo, "list");
			JSONObject subPromo = RESTClient.findJSONObjectWithId(promoList2, "id", sessionId);
			if (subPromo == null) {
				if (!sessionId.equals("default")) {
					oldId = sessionId;
					return getPromoSharingText(activity, promoId, "default", args);
				} else {
					if (!oldId.equals("default") && !promoId.equals("default")) {
						return getPromoSharingText(activity, "default", oldId, args);
					}
					return " ";
				}
			}

			String promoText = subPromo.getString("text");
			if (promoText.contains("%s")) {
				if (args != null && args.length > 0) {
					// Counts placeholders by splitting with limit -1, so "Hi %s from %s" gives 3
					// parts and therefore 2 parameters. Two args format the text; one arg returns
					// " ". With no args, the text is returned with its %s left unfilled.
					int numberOfParameters = promoText.split("%s", -1).length - 1;
					if (args != null && args.length > 0 && numberOfParameters == args.length) {
						promoText = String.format(promoText, args);
					} else {
						return " ";
					}
				}
			}

			return promoText;
		} catch (Exception e) {
			return " ";
		}
	}

	public static void periodicAdListDownloadMaybe(final Runnable r, final Activity ctx, String programId) {
		periodicAdListDownloadMaybe(r, ctx, false, programId);
	}

	/**
	 * Fetches the ad provider list only when the stored "jsonResponse" file is older than the
	 * refresh interval. force sets the interval to 0, so any age passes. A negative interval
	 * disables the fetch. The request runs on the shared single-thread pool and r runs there after
	 * a response is stored.
	 */
	public static void periodicAdListDownloadMaybe(final Runnable r, final Activity ctx, boolean force, final String pid) {
		try {
			final JSONResponse jsonResponse = Util.JSONToObj(ctx, "jsonResponse", JSONResponse.class);

			Logger.debug("==1010==", "adProvidersRefreshInMinutes = %s", jsonResponse.ad.adProvidersRefreshInMinutes);
			if (force) {
				jsonResponse.ad.adProvidersRefreshInMinutes = 0f;
			} else {
				// cache this for 12 seconds.
				if (AppConfig.getO7BuildType() <= 0) {
					// With a build type of 0 or below, 0.2 minutes is 0.2*60*1000 = 12,000 ms.
					jsonResponse.ad.adProvidersRefreshInMinutes = .2f;
				}
			}

			if (jsonResponse.ad.adProvidersRefreshInMinutes < 0) {
				return;
			}

			final long now = System.currentTimeMillis();
			final long lastModifiedData = Util.lastModifiedData(ctx, "jsonResponse");
			final long age = now - lastModifiedData;
			// For the default of 60 minutes this is 60*60*1000 = 3,600,000 ms.
			final float cacheAge = jsonResponse.ad.adProvidersRefreshInMinutes * 60 * 1000;

			if (age < cacheAge) {
				Logger.debug("==1010==", "grid still fresh");
				return;
			}

			periodicAdListFetchPool.execute(new Runnable() {

				@Override
				public void run() {
					Logger.debug("==1010==", "fetching ad list");
					final long lastModifiedPeriodicData = Util.lastModifiedData(ctx, "periodicAdResponse");
					// now was captured before queuing, so a long wait in the pool lowers neither
					// age.
					final long agePeriodicData = now - lastModifiedPeriodicData;
					if (agePeriodicData < cacheAge) {
						Logger.debug("==1010==", "periodic still fresh");
						return;
					}

					SharedPreferences s = ctx.getSharedPreferences(GridManager.PREFS, 0);
					String url = FunNetworks.getGridUrl(s.getLong("lastGridDownload", 0), s.getLong("newsTs", 0), SignatureType.ADS, ctx, pid);

					Logger.debug("==1010==", "+ url = %s", url);

					// The grid URL is reused with its path segment changed to the providers
					// endpoint. The query built by getGridUrl is kept.
					final String url2 = url.replace("/rest/talkingFriends/", "/rest/ads/providers/");

					Logger.debug("==1010==", "- url = %s", url2);

					try {
						JSONObject content = RESTClient.getJSONObject(url2, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder());
						// We'll go with a simple solution here - if we get any response then cache it.
						if (content != null) {
							Logger.debug("==1010==", "content = %s", content);
							Util.storeData(ctx, "periodicAdResponse", content.toString());
							r.run();
						}
					} catch (final Exception e) {
						Logger.debug("==1010==", "", e);
					}

				}
			});
		} catch (Exception e) {
		}
	}

	public static BigQueryTracker getBigQueryTracker() {
		return bqTracker;
	}

	public static void setBigQueryTracker(BigQueryTracker bqTracker) {
		GridManager.bqTracker = bqTracker;
	}

	/**
	 * A stored -1 or other negative value becomes null, so while nothing valid is stored each call
	 * reads preferences again.
	 */
	public static Long getGts(Context context) {
		if (gts != null) {
			return gts;
		}

		long gts = context.getSharedPreferences(PREFS, 0).getLong("gts", -1);
		setGts(gts);
		return GridManager.gts;
	}

	private static void setGts(Long gts) {
		if (gts < 0) {
			gts = null;
		}
		GridManager.gts = gts;
	}

	private static void logPromoNewsBqEvent(Context context, String gid, String p2, String p5) {
		logPromoNewsBqEvent(context, gid, p2, p5, false, false, false);
	}

	/**
	 * The tracker must have been set first. The event carries the cached gts as elapsed time, p2
	 * and p5. trySend and force are passed through to the send.
	 */
	private static void logPromoNewsBqEvent(Context context, String gid, String p2, String p5, boolean immediately, boolean trySend, boolean force) {
		if (bqTracker == null) {
			throw new NullPointerException("bqTracker not set! Set bqTracker via GridManager.setBigQueryTracker() before doing anything with GridManager!");
		}
		BigQueryEvent.Builder builder = new BigQueryEvent.Builder(BQ_EVENT_GID_PROMO_NEWS, gid);
		builder.setElapsedTime(getGts(context));
		builder.setP2(p2);
		builder.setP5(p5);
		bqTracker.addEvent(builder.build(context), immediately);
		bqTracker.sendEventsToBackend(trySend, force);
	}

	/**
	 * Does nothing when offline or when "cT" has no non-empty "us" array. Otherwise a new thread
	 * GETs each URL in turn and records its URL, result and elapsed milliseconds. All results are
	 * sent as one "connectivity" event.
	 */
	private static void doConnectivityTesting(final Context c, final JSONObject o) {
		if (!Util.isOnline(c)) {
			return;
		}

		try {
			if (o.has("cT") == false) {
				return;
			}

			JSONObject cT = o.getJSONObject("cT");
			if (cT.has("us") == false) {
				return;
			}

			final JSONArray urls = cT.getJSONArray("us");
			if (urls.length() == 0) {
				return;
			}

			new Thread() {

				@Override
				public void run() {
					JSONArray results = new JSONArray();
					for (int i = 0; i < urls.length(); i++) {
						String url = null;
						try {
							// An unreadable entry leaves url null, and the request is still
							// attempted and recorded.
							url = urls.getString(i);
						} catch (Exception e) {
						}

						long time = System.currentTimeMillis();
						String response = null;
						try {
							StringBuilder responseCodeHolder = new StringBuilder();
							String result = RESTClient.getString(url, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), responseCodeHolder, null, true);
							// "OK" when a body came back. Otherwise the text in
							// responseCodeHolder, or the exception message when the request threw.
							response = (result == null) ? responseCodeHolder.toString() : "OK";
						} catch (Exception e1) {
							response = e1.getMessage();
						}
						time = System.currentTimeMillis() - time;

						JSONObject entry = new JSONObject();
						try {
							entry.put("u", url);
							entry.put("r", response);
							entry.put("rT", time);
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						results.put(entry);
					}

					BigQueryEvent.Builder builder = new BigQueryEvent.Builder("connectivity", "connectivity");
					builder.setCustomData(results.toString());
					bqTracker.addEvent(builder.build(c));
					bqTracker.sendEventsToBackend(true);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null argument becomes an empty object. The persisted copy is the real body only after a
	 * successful download; otherwise an empty string is saved.
	 */
	public static void setCustomPostJSON(Context context, JSONObject customPostJSON) {
		if (customPostJSON != null) {
			GridManager.customPostJSON = customPostJSON;
		} else {
			GridManager.customPostJSON = new JSONObject();
		}

		if (gridSuccess) {
			Util.saveCustomPostJSON(context, GridManager.customPostJSON.toString());
		} else {
			Util.saveCustomPostJSON(context, "");
		}
	}

	// Keeps the app's own stack frames, plus the frame before the first and the one after the last of them
	private static String getGridParseError(Exception e) {
		StackTraceElement[] elements;
		String error = "";
		elements = e.getStackTrace();
		try {
			int cause = 0;
			for (int i = 0; i < elements.length; i++) {
				if (elements[i].toString().startsWith("com.ixtenix")) {
					if (cause == 0 && cause < i) {
						error += "\n " + elements[i - 1].toString();
					}
					error += "\n " + elements[i].toString();
					cause = i;
				}
			}
			if ((cause + 1) < elements.length) {
				error += "\n " + elements[cause + 1].toString();
			}
		} catch (Exception e2) {
			error = " Error stripping stack trace: " + e2.toString();
		}
		return error;
	}

	private static void logGridError(Context context, String eventLabel, Exception e, String baseUrl) {
		// The error is logged immediately and a forced send is attempted. p2 holds the exception
		// text plus the filtered stack frames, and p5 holds the host.
		logPromoNewsBqEvent(context, eventLabel, e.toString() + getGridParseError(e), baseUrl, true, true, true);
	}

	/**
	 * Either the top-level interstitialTimeout object as text or the ad section's seconds as a
	 * number string; null when neither was present.
	 */
	public static String getInterstitialTimeouts() {
		return interstitialTimeout;
	}

	/**
	 * The JSON text of the ad section's rewardedClipsCaps, or null; it is not persisted.
	 */
	public static String getRewardedClipsCaps() {
		return rewardedClipsCaps;
	}

}
