/*
 * Builds signed REST requests for an Android app and sends them over one shared HTTP client,
 * including batches of tracking events posted as JSON and pings to the default host. The
 * fallback-host flag is persisted through SharedPreferencesHelper: execute sets it when a request
 * fails while the device is online and the proxy is enabled, getRestUrl and resolveEventRestUrl
 * read it to pick hosts, and sendPingRequest clears it once the default host answers OK. A second
 * persisted flag, the advertising-ID transition, decides which device ID is signed and sent. Event
 * sending may first try an optional base URL and then retry once through the resolved event URL.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.cybeto.sdk.common.communication.Bee7HttpClient;
import com.cybeto.sdk.common.communication.Bee7HttpClient.HttpMethod;
import com.cybeto.sdk.common.communication.Bee7HttpClient.HttpRequest;
import com.cybeto.sdk.common.communication.Bee7HttpClient.HttpResponse;
import com.cybeto.sdk.common.communication.Bee7HttpClientException;
import com.cybeto.sdk.common.event.TrackingEvent;
import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses pass in the default, fallback and dev-fallback REST hosts; every request goes through
 * execute, which adds the target header and turns transport failures into
 * ServerNetworkingException or IOException.
 */
public abstract class AbstractBackendCommunication {
	protected static final String REST_SDK_ENV = "https://sdk-";
	protected static final String REST_1_ENV = "https://1-";

	protected static final String REST_PUBLISHER_DEVICES_URL = "/rest/publisher/v4/devices/?";
	protected static final String REST_PUBLISHER_SVC_URL = "/rest/publisher/v3/svc/?";
	protected static final String REST_EVENT_EVENTS_URL = "/rest/event/v3/events/?";
	
    private static final String REST_EVENT_DEV_URL = "https://sdk-dot-event-dot-appetite-v1.appspot.com";
	private static final String REST_EVENT_DEV_FALLBACK_URL = "https://dev-proxy.cybeto.com";
	
	private static final String REST_EVENT_PROD_URL = "https://api.cybeto.com";
	private static final String REST_EVENT_PROD_FALLBACK_URL = "https://api-proxy.cybeto.com";

	/**
	 * Host-prefix to X-Bee7-Target values, static and so shared by all instances; each constructor
	 * puts the same five entries again. HashMap order is unspecified, so addBee7Target takes
	 * whichever matching prefix it meets first, but overlapping keys such as "api" and "api-proxy"
	 * both map to "1", so the header comes out the same.
	 */
	private static Map<String, String> xBee7TargetMap = new HashMap<String, String>();
	
	protected static final int SEND_TIMEOUT_MS = 30000;

	/**
	 * Built from the runtime class, so log lines carry the subclass name rather than this abstract
	 * class.
	 */
	protected final String TAG = getClass().getName();
	private final Bee7HttpClient bee7HttpClient;
	private String restUrl;
	private String fallbackRestUrl;
	private String devFallbackRestUrl;
	private String eventUrl;
	private String eventBaseUrl;
	/**
	 * True while the URL last returned by getEventRestUrl was eventBaseUrl; the catch blocks of
	 * sendTrackingEvents read it to decide whether a failed send may be retried.
	 */
	private boolean eventBaseUrlUsed;
	private final String appId;
	private final String apiKey;
	private final String userAgent;
	private final boolean isDevBackend;
	private String testVendorId;
	protected String appVersion;
	protected String platform = Utils.getPlatform();
	private boolean proxyEnabled = false;

	protected Context context;
	protected boolean advertisingOptOut;

	/**
	 * apiKey and userAgent must have text or Assert fails. restUrl is stored exactly as given,
	 * whereas forceRefresheUrls derives it through Utils.getBackendUrl.
	 */
	public AbstractBackendCommunication(String restUrl, String fallbackRestUrl, String devFallbackRestUrl, String apiKey, String userAgent, Context context, boolean isAdIdOptOut) {
		Assert.hasText(apiKey, "apiKey must not be empty");
		Assert.hasText(userAgent, "userAgent must not be empty");
		this.context = context;
		this.restUrl = restUrl;
		this.fallbackRestUrl = fallbackRestUrl;
		this.devFallbackRestUrl = devFallbackRestUrl;
		this.appId = context.getPackageName();
		this.apiKey = apiKey;
		this.userAgent = userAgent;
		this.isDevBackend = Utils.isDevBackendEnabled(context);
		this.advertisingOptOut = isAdIdOptOut;
		// The event host is picked between the dev and prod event URLs by Utils.getBackendUrl;
		// eventBaseUrl starts empty, so until setEventBaseUrl is called, getEventRestUrl always
		// resolves this URL or its fallback.
		this.eventUrl = Utils.getBackendUrl(context, REST_EVENT_DEV_URL, REST_EVENT_PROD_URL, 2);
		this.eventBaseUrl = "";
		this.eventBaseUrlUsed = false;
		Context appContext = context;
		try {
			PackageManager packageManager = appContext.getPackageManager();
			PackageInfo pi = packageManager.getPackageInfo(appContext.getPackageName(), 0);
			this.appVersion = pi.versionName;
		} catch (Exception e) {
			Logger.debug(TAG, "Failed to get app version" + e.getMessage());
			this.appVersion = "";
		}

		// set the default values for the X-Bee7-Target
		xBee7TargetMap.put("api", "1");
		xBee7TargetMap.put("api-proxy", "1");
		xBee7TargetMap.put("1", "1");
		xBee7TargetMap.put("sdk", "sdk");
		xBee7TargetMap.put("dev-proxy", "sdk");
		
		// Connect and socket timeouts are both 30 seconds, so one slow request can block its
		// caller for up to about a minute.
		bee7HttpClient = new Bee7HttpClient();
		bee7HttpClient.setConnectionTimeout(SEND_TIMEOUT_MS);
		bee7HttpClient.setSoTimeout(SEND_TIMEOUT_MS);
	}

	/**
	 * Appends the shared query parameters and returns true only when the Android ID is sent
	 * alongside a real advertising ID. The signature s is the SHA1 encoding of appId + apiKey + ts
	 * + the chosen ID. Example: useADID true, flag not yet transitioned, adId present, so adId is
	 * hashed, androidId is also appended, and true is returned. If adId is empty on the useADID
	 * path, the Android ID is hashed instead and the transition flag is persisted as false, which
	 * changes ID choice for every later call.
	 */
	protected boolean addCommonParams(StringBuilder uriBuilder, String adId, boolean useADID) throws UnsupportedEncodingException {
		String androidId = "";
		long ts = System.currentTimeMillis();
		StringBuilder strForHash = new StringBuilder(100);
		strForHash.append(appId);
		strForHash.append(apiKey);
		strForHash.append(ts);
		boolean sendAndroidId = false;
		if (useADID) {
			if (isTransitionedToADID()) {
				if (Utils.hasText(adId)) {
					strForHash.append(adId);
				} else {
					androidId = Utils.getAndroidId(context);
					strForHash.append(androidId);
					setTransitionedToADID(false);
				}
			} else {
				if (Utils.hasText(adId)) {
					strForHash.append(adId);
					androidId = Utils.getAndroidId(context);
					sendAndroidId = true;
				} else {
					androidId = Utils.getAndroidId(context);
					strForHash.append(androidId);
					setTransitionedToADID(false);
				}
			}
		} else {
			// Without useADID, adId is overwritten by the Android ID unless the device has
			// transitioned and adId has text; the Android ID then travels under the advertisingId
			// parameter and androidId stays empty.
			if (isTransitionedToADID()) {
				if (Utils.hasText(adId)) {
					strForHash.append(adId);
				} else {
					adId = Utils.getAndroidId(context);
					strForHash.append(adId);
				}
			} else {
				adId = Utils.getAndroidId(context);
				strForHash.append(adId);
			}
		}

		// Neither ID obtained means no signature can be built, so the request is abandoned with an
		// unchecked exception that callers do not catch here.
		if (!Utils.hasText(adId) && !Utils.hasText(androidId)) {
			throw new RuntimeException("Failed to get A id");
		}

		String base64s = Utils.encodeWithAlgorithm(Utils.EncodingAlgorithm.SHA1, strForHash.toString());

		// ts is written from the same value that went into the hash, so the timestamp and
		// signature always describe one moment.
		uriBuilder.append("&ts=");
		uriBuilder.append(ts);
		uriBuilder.append("&s=");
		uriBuilder.append(base64s);
		uriBuilder.append("&appId=");
		uriBuilder.append(appId);
		uriBuilder.append("&appVersion=");
		uriBuilder.append(appVersion);
		uriBuilder.append("&platform=");
		uriBuilder.append(platform);
		uriBuilder.append("&lv=");
		uriBuilder.append("5.0.3");
		uriBuilder.append("&lc=");
		uriBuilder.append(Utils.getLanguageCode());
		uriBuilder.append("&osv=");
		uriBuilder.append(Build.VERSION.RELEASE);
		uriBuilder.append("&osl=");
		uriBuilder.append(Build.VERSION.SDK_INT);
		uriBuilder.append("&dm=");
		uriBuilder.append(URLEncoder.encode(Build.MODEL, "UTF-8"));
		// advertisingOptOut is sent only together with advertisingId, never on its own.
		if (Utils.hasText(adId)) {
			uriBuilder.append("&advertisingId=");
			uriBuilder.append(adId);
			uriBuilder.append("&advertisingOptOut=");
			// Opt Out Value
			uriBuilder.append(advertisingOptOut);
		}
		if (Utils.hasText(androidId)) {
			uriBuilder.append("&androidId=");
			uriBuilder.append(androidId);
		}

		// Utils.networkState reports the connection as an int; mpt is sent only when it equals 1
		// and an IMSI exists, and carrier and mpt are both nested under the IMSI check.
		int network = Utils.networkState(context);
		uriBuilder.append("&wifi=");
		uriBuilder.append(network);
		uriBuilder.append("&jb=");
		uriBuilder.append(Utils.isRooted());

		String imsi = Utils.getIMSI(context);
		if (Utils.hasText(imsi)) {
			uriBuilder.append("&imsi=");
			uriBuilder.append(URLEncoder.encode(imsi,"UTF-8"));
			String carrier = Utils.getCarrier();
			if (Utils.hasText(carrier)) {
				uriBuilder.append("&crr=");
				uriBuilder.append(URLEncoder.encode(Utils.getCarrier(),"UTF-8"));
			}
			if (network == 1) {
				String mpt = Utils.getMPT(context);
				if (Utils.hasText(mpt)) {
					uriBuilder.append("&mpt=");
					uriBuilder.append(mpt);
				}
			}
		}

		return sendAndroidId;
	}

	/**
	 * A missing key reads as true, so a fresh install counts as transitioned until an empty
	 * advertising ID clears the flag. The multi-process mode lets other processes of the app see
	 * the same value.
	 */
	protected boolean isTransitionedToADID() {
		SharedPreferences sp = context.getSharedPreferences("Bee7CommConf", Utils.getMultiProcessPrefMode());
		boolean result = sp.getBoolean("Bee7_TransitionToADID_Done", true);
		return result;
	}

	protected void setTransitionedToADID(boolean transitionedtoADID) {
		// commit writes synchronously, so the new flag is on disk before the caller builds the
		// rest of the request.
		context.getSharedPreferences("Bee7CommConf", Utils.getMultiProcessPrefMode()).edit().putBoolean("Bee7_TransitionToADID_Done", transitionedtoADID).commit();
	}
 
	// Pings the default backend while the fallback URL is in use, at most once per interval,
	// and switches back to the default URL when the ping answers OK.
	public void sendPingRequest(int pingIntervalSecs) {
		boolean isFallbackEnabled = SharedPreferencesHelper.isHttpFallbackUrlEnabled(context);
		if (!isFallbackEnabled) {
			Logger.debug(TAG, "Skip ping, no fallback");
			return;
		}
		// Example: interval 300 s and last attempt 120 s ago gives 120 < 300, so no ping is sent.
		// The timestamp is saved before sending, so a failing ping still waits a full interval
		// before the next try.
		long defaultIntervalTs = SharedPreferencesHelper.getDefaultHttpRetryIntervalTimestamp(context);
		long currentTs = System.currentTimeMillis();
		long diffMillis = currentTs - defaultIntervalTs;
		long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diffMillis);
		if (diffInSeconds < pingIntervalSecs) {
			Logger.debug(TAG, "Skip ping, not yet");
			return;
		}
		// Uses the restUrl field directly, not getRestUrl, so the ping always probes the default
		// host even while fallback is on.
		String pingUrl = restUrl + "/rest/event/ping/default";
		SharedPreferencesHelper.saveDefaultHttpRetryIntervalTimestamp(context);
		try {
			Logger.debug(TAG, "Sending ping request");
			HttpRequest pingRequest = new HttpRequest(pingUrl, HttpMethod.GET, getUserAgent());
			HttpResponse pingResponse = execute(pingRequest);
			if (pingResponse == null) {
				return;
			}
			String response = pingResponse.getContentString();
			Logger.debug(TAG, "Ping response: " + response);
				// If the response from server is valid then use https url
				if (response.equalsIgnoreCase("OK")) {
					Logger.debug(TAG, "Ping: Resetting to https url");
					SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, false);
				} else {
					Logger.debug(TAG, "Ping: Response was not OK, setting fallback url flag");
					SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, true);
				}
		} catch (ServerNetworkingException e) {
			Logger.debug(TAG, "ping: Https exception");
		} catch (IOException e) {
			// Just ignore and continue.
			Logger.debug(TAG, "ping: IO exception");
		} 

	}
	
	/**
	 * Serializes events into a JSON array, posts them to the event URL with the common parameters,
	 * and retries once on failure. selectedId follows the same transition flag as addCommonParams
	 * and is written into every event's advertisingId field.
	 */
	public void sendTrackingEvents(Collection<TrackingEvent> events, String adId, String appType, boolean httpFallback, String storeId) throws JSONException, IOException {
		final long ts = System.currentTimeMillis();
		String selectedId = adId;
		if (isTransitionedToADID()) {
			if (!Utils.hasText(adId)) {
				selectedId = Utils.getAndroidId(context);
			} 
		} else {
			selectedId = Utils.getAndroidId(context);
		}

		JSONArray jsonEvents = new JSONArray();
		for (TrackingEvent event : events) {

			if (event.getLv() == null || event.getLv().isEmpty()) {
				// Skip records without a library version
				continue;
			}

			JSONObject jsonEvent = new JSONObject();
			jsonEvent.put("seqNum", event.getSequenceNumber());
			if (Utils.hasText(event.getReportingId())) {
				jsonEvent.put("reportingId", event.getReportingId());
			}
			jsonEvent.put("advertisingId", selectedId);
			jsonEvent.put("publisherId", event.getPublisherId());
			jsonEvent.put("advertiserId", event.getAdvertiserId());
			jsonEvent.put("appVersion", event.getAppVersion());
			jsonEvent.put("lv", event.getLv());
			jsonEvent.put("osv", event.getOsv());
			jsonEvent.put("dm", event.getDm());
			jsonEvent.put("type", event.getType());
			jsonEvent.put("wifi", event.getNetwork());
			jsonEvent.put("jb", event.isRooted());
			// Event times are sent relative to the send time; an event at 1000 ms sent at 5000 ms
			// gets offset -4000.
			jsonEvent.put("offset", event.getTimestamp() - ts);
			if (Utils.hasText(event.getParameter1())) {
				jsonEvent.put("p1", event.getParameter1());
			}
			if (Utils.hasText(event.getParameter2())) {
				jsonEvent.put("p2", event.getParameter2());
			}
			// Session events carry timestamps in p3 and p4, so only for these two types are they
			// shifted to the same relative form as offset.
			if (event.getType().equals(TrackingEventHelper.EventType.CLIENT_PUBLISHER_SESSION.toString()) || event.getType().equals(TrackingEventHelper.EventType.CLIENT_ADVERTISER_SESSION.toString())) {
				jsonEvent.put("p3", event.getParameter3() - ts);
				jsonEvent.put("p4", event.getParameter4() - ts);
			} else {
				jsonEvent.put("p3", event.getParameter3());
				jsonEvent.put("p4", event.getParameter4());
			}
			if (Utils.hasText(event.getParameter5())) {
				jsonEvent.put("p5", event.getParameter5());
			}
			if (Utils.hasText(event.getParameter6())) {
				jsonEvent.put("p6", event.getParameter6());
			}
			if (Utils.hasText(event.getData())) {
				jsonEvent.put("data", event.getData());
			}
			if (Utils.hasText(event.getServingId())) {
				jsonEvent.put("servingId", event.getServingId());
			}
			// campaignId is sent only when positive; lo, lu, lx and ly use -1 as absent, so zero
			// and above are sent.
			if (event.getCampaignId() > 0) {
				jsonEvent.put("campaignId", event.getCampaignId());
			}
			if (event.getLo() > -1) {
				jsonEvent.put("lo", event.getLo());
			}
			if (event.getLu() > -1) {
				jsonEvent.put("lu", event.getLu());
			}
			if (event.getLx() > -1) {
				jsonEvent.put("lx", event.getLx());
			}
			if (event.getLy() > -1) {
				jsonEvent.put("ly", event.getLy());
			}
			if (Utils.hasText(event.getAdunitId())) {
				jsonEvent.put("adUnitId", event.getAdunitId());
			}
			if (Utils.hasText(event.getPt())) {
				jsonEvent.put("pt", event.getPt());
			}

			jsonEvents.put(jsonEvent);
		}
		final String contentStr = jsonEvents.toString();

		// getEventRestUrl toggles eventBaseUrlUsed, so it must be called exactly once per attempt
		// or the retry logic below misreads which URL was used.
		String restUrl =  getEventRestUrl(); 
		StringBuilder uriBuilder = new StringBuilder(300);
		uriBuilder.append(restUrl);
		uriBuilder.append(REST_EVENT_EVENTS_URL);
		// useADID is false here, so the returned flag is not needed and is dropped.
		addCommonParams(uriBuilder, adId, false);
		uriBuilder.append("&appType=");
		uriBuilder.append(appType);
		if (storeId != null && !TextUtils.isEmpty(storeId)) {
			uriBuilder.append("&storeId=");
			uriBuilder.append(URLEncoder.encode(storeId, "UTF-8"));
		}

		final String evReqUrl = uriBuilder.toString();

		HttpRequest evRequest = new HttpRequest(evReqUrl, HttpMethod.POST,
				getUserAgent());
		setJsonBody(evRequest, contentStr);
		Logger.debug(TAG, "Sending tracking events to {0} with body {1}", evReqUrl, contentStr);
		try {
			// A success clears eventBaseUrlUsed, so with a non-empty eventBaseUrl the next send
			// goes to the base URL again.
			execute(evRequest);
			eventBaseUrlUsed = false;
			Logger.debug(TAG, "Sent tracking events to {0}", evReqUrl);
		} catch (ServerNetworkingException e) {
			// Retry fallback url one more time for each call. 
			if (!httpFallback && !eventBaseUrlUsed) {
				Logger.debug(TAG, "Https exception, retrying with fallback url");
				// Recursive retry with httpFallback true, so this branch cannot recurse again;
				// eventBaseUrlUsed is also checked, since a failure on the base URL retries
				// through the branch below instead.
				sendTrackingEvents(events, adId, appType, true, storeId);
			} else if (eventBaseUrlUsed) {
				Logger.debug(TAG, "Https exception, retrying with default event url");
				sendTrackingEvents(events, adId, appType, true, storeId);
			} else {
				eventBaseUrlUsed = false;
				throw new IOException();
			}
		} catch (Exception e) {
			// Fallback to default url if backup backend doesn't respond properly
			if (eventBaseUrlUsed) {
				Logger.debug(TAG, e, "Http response exception retrying with url");
				Logger.debug(TAG, "Https exception, retrying with fallback url");
				sendTrackingEvents(events, adId, appType, true, storeId);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Sets X-Bee7-Target from the request host: first a prefix match in xBee7TargetMap, so a host
	 * starting with "sdk" gets "sdk"; otherwise the text before the first hyphen of the first
	 * label, so "abc-def.host" gets "abc". A host with neither gets no header.
	 */
	protected void addBee7Target(HttpRequest request) {
		if (null == request || TextUtils.isEmpty(request.getUrl().getHost())) {
        	//Invalid parameters
        	return;
        }
		String host = request.getUrl().getHost();
		
		// step 1: check if there is a mapping
		String beeTarget = null;
		for (String key : xBee7TargetMap.keySet()) {
			if (host.startsWith(key)) {
				beeTarget = xBee7TargetMap.get(key);
				break;
			}
		}
		
		// step 2: check if the host contains '-' as per grid prefix
		if (null == beeTarget) {
			String[] subHosts = host.split("[\\.]");
			if (0 < subHosts.length && subHosts[0].contains("-")) {
				subHosts = subHosts[0].split("[\\-]");
				if (0 < subHosts.length) {
					beeTarget = subHosts[0]; 
				}
			}
		}
		
		if (null != beeTarget) {
			Logger.debug(TAG, "Adding X-Bee7-Target to request: " + beeTarget);
			request.setHeader("X-Bee7-Target", beeTarget);
		}
	}

	protected void setJsonContentType(HttpRequest request) {
		request.setHeader("Content-Type", "application/json");
	}

	/**
	 * Content-Type is set even for an empty body; only a body with text becomes the entity.
	 */
	protected void setJsonBody(HttpRequest request, String body) throws UnsupportedEncodingException {
		setJsonContentType(request);
		if (!Utils.hasText(body)) {
			return;
		}
		request.setEntity(body);
	}

	protected String getTestVendorId() {
		return testVendorId;
	}

	protected HttpResponse execute(HttpRequest request) throws IOException, ServerNetworkingException {
		return execute(request, true);
	}

	/**
	 * Any exception from the client is wrapped: when online with the proxy enabled the fallback
	 * flag is persisted first and ServerNetworkingException is thrown, otherwise IOException. With
	 * expectJsonResponse false, a response is returned whatever its status; with true, only 2xx
	 * passes.
	 */
	protected HttpResponse execute(HttpRequest request, boolean expectJsonResponse) throws IOException, ServerNetworkingException {
		addBee7Target(request);
		
		Logger.debug(TAG, "REST {0}...", request.getMethod());
		HttpResponse response = null;
		try {
			response = bee7HttpClient.execute(request);
		} catch (Exception e) {
			Logger.debug(TAG, e, "Exception: {0}", e.getMessage());
		    boolean isUrlConnectionTimeout = e.getClass().getName().toLowerCase().contains("timeout");
			if (Utils.isOnline(context) && this.isProxyEnabled()) {
				SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, true);
				throw new ServerNetworkingException(e);
			}
			throw new IOException(e);
		} catch (Error e) {
			Logger.debug(TAG, e, "Error: {0}", e.getMessage());
			throw new IOException(e);
		}
		int statusCode = response.getStatusCode();
		Logger.debug(TAG, "REST {0} response code {1} with reason: {2}", request.getMethod(),
				response.getStatusCode(), statusCode);

		if ((statusCode < 200 || statusCode >= 300) && expectJsonResponse) {
			throw new Bee7HttpClientException(statusCode, "Error in response: " + response.getStatusCode());
		}

		return response;
	}

	/**
	 * The body must be a JSON object; an array or plain text raises JSONException.
	 */
	protected JSONObject getJsonBody(HttpResponse response) throws IOException, JSONException {
		String body = response.getContentString();
		return new JSONObject(body);
	}

	public String getRestUrl() {
		boolean isFallbackEnabled = SharedPreferencesHelper.isHttpFallbackUrlEnabled(context);
		if (isFallbackEnabled) {
			if (isDevBackend) {
				if (restUrl.startsWith(REST_SDK_ENV)) {
					return devFallbackRestUrl;
				} else if (restUrl.startsWith(REST_1_ENV)) {
					return fallbackRestUrl;
				} else {
					return restUrl;
				}
			} else {
				return fallbackRestUrl;
			}
		}
		return restUrl;
	}

	/**
	 * Returns used URL for events. When you access this method, depending on
	 * the successfulness of sending events, state of failovers etc. getter will
	 * return different values.
	 * 
	 */
	public String getEventRestUrl() {
		// Alternates when a base URL exists: base, then resolved, then base again. A failed send
		// therefore retries on the resolved URL, and the reset here keeps that retry from
		// returning to the base.
		if (eventBaseUrlUsed) {
			eventBaseUrlUsed = false;
			return resolveEventRestUrl();
		} else {
			if (Utils.hasText(eventBaseUrl)) {
				eventBaseUrlUsed = true;
				return eventBaseUrl;
			} else {
				return resolveEventRestUrl();
			}
		}
	}

	private String resolveEventRestUrl() {
		// Same choice as getRestUrl but between the fixed event hosts, keyed on the prefix of
		// eventUrl.
		boolean isFallbackEnabled = SharedPreferencesHelper.isHttpFallbackUrlEnabled(context);
		if (isFallbackEnabled) {
			if (isDevBackend) {
				if (eventUrl.startsWith(REST_SDK_ENV)) {
					return REST_EVENT_DEV_FALLBACK_URL;
				} else if (eventUrl.startsWith(REST_1_ENV)) {
					return REST_EVENT_PROD_FALLBACK_URL;
				} else {
					return eventUrl;
				}
			} else {
				return REST_EVENT_PROD_FALLBACK_URL;
			}
		}
		return eventUrl;
	}

	public String getAppId() {
		return appId;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public boolean isTestModeEnabled() {
		// Test mode is on exactly when a vendor ID with text has been set; setting null or empty
		// turns it off.
		return Utils.hasText(testVendorId);
	}

	public void setTestVendorId(String vendorId) {
		testVendorId = vendorId;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String iOsPlatform) {
		// Replaces the Utils.getPlatform default sent as the platform parameter by
		// addCommonParams.
		platform = iOsPlatform;
	}

	public boolean isProxyEnabled() {
		// Only when this is true does a failed request switch the persisted fallback flag on.
		return proxyEnabled;
	}

	public void setProxyEnabled(boolean proxyEnabled) {
		this.proxyEnabled = proxyEnabled;
	}

	/**
	 * Sets the event base URL, which is used by the system as first tried (and
	 * only tried, if successful) destination for events. All subsequent events
	 * are sent to default event URLs. However, if this one event fails, by
	 * calling getEventRestUrl, system flips to default event URLs and starts
	 * using them, instead of {@link #eventBaseUrl}.
	 * 
	 * @param eventBaseUrl
	 */
	public void setEventBaseUrl(String eventBaseUrl) {
		// getEventRestUrl returns this value only while Utils.hasText accepts it; otherwise the
		// resolved event URL is used.
		this.eventBaseUrl = eventBaseUrl;
	}

	public void forceRefresheUrls(String devUrl, String prodUrl, String fallbackUrl, String devFallbackUrl) {
		// restUrl is re-derived from the dev/prod pair and the event URL is rebuilt as in the
		// constructor; eventBaseUrl and both persisted flags are left unchanged.
		this.restUrl = Utils.getBackendUrl(context, devUrl, prodUrl, 0);
		this.fallbackRestUrl = fallbackUrl;
		this.devFallbackRestUrl = devFallbackUrl;
		this.eventUrl = Utils.getBackendUrl(context, REST_EVENT_DEV_URL, REST_EVENT_PROD_URL, 2);
	}

}
