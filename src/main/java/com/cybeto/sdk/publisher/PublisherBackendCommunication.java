/*
 * Builds and sends the publisher REST requests: a configuration fetch, a service configuration
 * fetch, uploads of advertiser query results, conversions and app metrics, promo impressions, and
 * resolution of offer click URLs through their redirect chain. Most request methods share one
 * pattern. Each starts from getRestUrl() and adds a versioned path, the inherited common
 * parameters and optional test-vendor and store parameters. It then attaches a JSON body and calls
 * the inherited execute. Five of them catch ServerNetworkingException and call themselves once
 * more with isFallbackUrl set, and a failure on that second attempt becomes an IOException. Click
 * resolution instead opens HttpURLConnection directly with automatic redirects off, so each
 * Location header can be inspected before it is followed.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.ServerNetworkingException;
import com.cybeto.sdk.common.communication.Bee7HttpClient.HttpMethod;
import com.cybeto.sdk.common.communication.Bee7HttpClient.HttpRequest;
import com.cybeto.sdk.common.communication.Bee7HttpClient.HttpResponse;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for communicating with the Bee7 Backends
 * using the REST API
 */
public final class PublisherBackendCommunication extends AbstractBackendCommunication {

    /**
     * Upper bound on connections opened by resolveDeepLink; once reached, the last Location is
     * returned made absolute but never opened.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Primary and fallback base URL pairs: resolveClickUrl swaps a click URL between the two
     * prefixes of a pair, and the constructor and forceRefresheUrls hand them to the base class.
     */
    private static final String REST_PROD_URL = "https://api.cybeto.com";
    private static final String REST_PROD_FALLBACK_URL = "https://api-proxy.cybeto.com";
    private static final String REST_DEV_URL = "https://sdk-dot-publisher-dot-appetite-v1.appspot.com";
    private static final String REST_DEV_FALLBACK_URL = "https://dev-proxy.cybeto.com";
    private static final String REST_TRACKER_DEV_URL = "https://sdk-dot-tracker-dot-appetite-v1.appspot.com";
    private static final String REST_TRACKER_DEV_FALLBACK_URL = "https://dev.tracker.appetite-v1.appspot.com";
    /**
     * Any redirect target containing this text stops resolveDeepLink with an IOException, which
     * resolveClickUrl rewraps as an AppOfferStartException with code 500.
     */
    protected static final String STOP_REDIRECTING_MAGIC = "bee7stopdeeplinking";

    /**
     * Passed to every addCommonParams call made by this class.
     */
    private final String advertisingId;

    /**
     * Lazily cached result of Utils.isHardwareVideoCapable(); null until the first fetchConfig,
     * then reused for the life of this instance and sent as vcd.
     */
    private Boolean isVideoCapable = null;

    public PublisherBackendCommunication(Context context, String bee7VendorId, String advertisingId,
                                  String bee7Secret, boolean doNotTrack) {
        // The primary base URL is chosen by Utils.getBackendUrl from the dev and production URLs,
        // while both fallback URLs go to the base class as they are.
        super(Utils.getBackendUrl(context, REST_DEV_URL, REST_PROD_URL, 0), REST_PROD_FALLBACK_URL,
                REST_DEV_FALLBACK_URL, bee7VendorId, bee7Secret, context, doNotTrack);
        this.advertisingId = advertisingId;
    }

    /**
     * Requests the device configuration with a POST. When present, the installed package names
     * travel as a JSON array in the body. With a null or empty collection, null is passed to
     * setJsonBody instead. Returns the parsed response body, with a library version field added
     * only on a 2xx status.
     */
    public JSONObject fetchConfig(Collection<String> packages, long lastResponseTs,
                           boolean isFallbackUrl, Boolean isAgeGateEnabled, Integer ageGateYears,
                           String ageGateTs, Publisher.AppOffersType appOffersType, String storeId, Integer ageGroup)
        throws Exception {

        if (isVideoCapable == null) {
            isVideoCapable = new Boolean(Utils.isHardwareVideoCapable());
        }
        // The URL starts from the inherited getRestUrl() and the path ends in a question mark so
        // the parameters can follow.
        StringBuilder sb = new StringBuilder(getRestUrl());
        sb.append("/rest/publisher/v4/devices/?");
        // The boolean returned by addCommonParams is kept for the 2xx branch below, where it
        // decides whether the advertising id transition is recorded.
        boolean isADIDSet = super.addCommonParams(sb, advertisingId, true);
        sb.append("&lastResponseTs=").append(lastResponseTs);
        // Tri-state encoding of the age gate: null sends 0, true sends 1, false sends 2.
        sb.append("&ag=").append(
            isAgeGateEnabled == null ? "0" : isAgeGateEnabled ? "1" : "2");
        if (ageGateYears != null) {
            sb.append("&agy=").append(ageGateYears);
        }
        if (ageGroup != null) {
            sb.append("&agg=").append(ageGroup);
        }
        sb.append("&vcd=").append(isVideoCapable);
        if (ageGateTs != null) {
            sb.append("&eti=").append(URLEncoder.encode(ageGateTs, "UTF-8"));
        }
        // TextUtils.isEmpty also rejects an empty string, so an empty store id adds no parameter
        // at all.
        if (storeId != null && !TextUtils.isEmpty(storeId)) {
            sb.append("&storeId=").append(URLEncoder.encode(storeId, "UTF-8"));
        }
        if (appOffersType != null) {
            // ANY sends an empty value; any other type sends its getValue() minus one, so a type
            // whose value is 3 sends 2.
            sb.append("&ot=").append(
                appOffersType.equals(Publisher.AppOffersType.ANY) ? "" : appOffersType.getValue() - 1);
        }

        if(isTestModeEnabled()) {
            sb.append("&testVendorId=" + super.getTestVendorId());
        }

        // device id params.
        sb.append("&dman=").append(URLEncoder.encode(Utils.getManufacturer(), "UTF-8"));
        // Display metrics and the upgrade flag are read through Utils on every call, unlike the
        // cached video flag.
        sb.append("&dpi=").append(Utils.getDeviceDPI(this.context));
        sb.append("&dheight=").append(Utils.getDeviceDisplayH(this.context));
        sb.append("&dwidth=").append(Utils.getDeviceDisplayW(this.context));
        sb.append("&ug=").append(Utils.isAppUpgraded(this.context));

        String url = sb.toString();
        // Despite the variable name, the request is a POST because the package list may need to go
        // in the body.
        HttpRequest get = new HttpRequest(url, HttpMethod.POST, getUserAgent());
        String requestBody = null;
        if (packages != null && !packages.isEmpty()) {
            requestBody = new JSONArray(packages).toString();
        }
        setJsonBody(get, requestBody);
        Logger.debug(TAG, "Fetching configuration from {0} with body {1}...", url, requestBody);
        try {
            HttpResponse response = execute(get);
            JSONObject responseJson = getJsonBody(response);
            Logger.debug(TAG, "Fetched configuration. Response: {0}", responseJson != null ?
                responseJson.toString() : "");
            int httpStatusCode = response.getStatusCode();
            // Only a successful status records the transition and stamps the library version; any
            // other status returns the parsed body unchanged.
            if (httpStatusCode >= 200 && httpStatusCode < 300) {
                if (isADIDSet) {
                    super.setTransitionedToADID(true);
                }
                responseJson.put("bee7LibVersion", "5.0.3");
            }
            return responseJson;
        } catch (ServerNetworkingException e) {
            if (isFallbackUrl) {
                throw new IOException();
            } else {
                Logger.debug(TAG, "Https exception, retrying with fallback url");
                return fetchConfig(packages, lastResponseTs, true, isAgeGateEnabled,
                    ageGateYears, ageGateTs, appOffersType, storeId, ageGroup);
            }
        }
    }

    /**
     * Builds the tracking URL for an offer click and, unless skipResolving is set, follows it to
     * the final store or download link. A null click URL fails at once with IOException. Any
     * resolving failure other than AppOfferStartException is rewrapped with status 500 and the
     * final URL string.
     */
    public String resolveClickUrl(URL clickUrl, int cor, boolean mustResolveApk, Boolean cvo,
                           Pair<Integer, Integer> layoutXY, GameWallConfiguration.LayoutType layoutType,
                           GameWallConfiguration.UnitType unitType, boolean followRedirects,
                           boolean skipResolving, String storeId, String uniqueTicketId) throws IOException, AppOfferStartException {

        if (clickUrl == null) {
            throw new IOException("Empty clickUrl");
        }
        Logger.debug(TAG, "resolveClickUrl({0})", clickUrl);
        StringBuilder sb = new StringBuilder(clickUrl.toString());
        // Add the common params
        super.addCommonParams(sb, advertisingId, false);
        sb.append("&cor=").append(cor);
        if (cvo != null) {
            sb.append("&cvo=").append(cvo);
        }
        if (layoutXY != null) {
            sb.append("&lx=").append(layoutXY.first.intValue());
            sb.append("&ly=").append(layoutXY.second.intValue());
        }
        if (layoutType != null) {
            // Layout and unit types are sent as enum ordinals, so reordering those enum constants
            // changes the values the server receives.
            sb.append("&lo=").append(layoutType.ordinal());
        }
        if (unitType != null) {
            sb.append("&lu=").append(unitType.ordinal());
        }
        if(isTestModeEnabled()) {
            sb.append("&testVendorId=" + super.getTestVendorId());
        }
        if (storeId != null && !TextUtils.isEmpty(storeId)) {
            sb.append("&storeId=").append(URLEncoder.encode(storeId, "UTF-8"));
        }
        // auId is URL-encoded like storeId, since both are free text placed in a query string.
        if (uniqueTicketId != null) {
            sb.append("&auId=").append(URLEncoder.encode(uniqueTicketId, "UTF-8"));
        }

        String urlStr = sb.toString();

        // Swaps the host prefix between primary and fallback so the click goes to whichever one
        // the stored fallback preference selects. Only the leading prefix is replaced; the path
        // and query after it stay as built.
        if (Utils.isDevBackendEnabled(this.context)) {
            if (urlStr.startsWith("https://sdk-")) {
                if (urlStr.startsWith(REST_TRACKER_DEV_URL)) {
                    if (SharedPreferencesHelper.isHttpFallbackUrlEnabled(this.context)) {
                        urlStr = REST_TRACKER_DEV_FALLBACK_URL
                            + urlStr.substring(REST_TRACKER_DEV_URL.length());
                    }
                } else if (urlStr.startsWith(REST_TRACKER_DEV_FALLBACK_URL)) {
                    if (!SharedPreferencesHelper.isHttpFallbackUrlEnabled(this.context)) {
                        urlStr = REST_TRACKER_DEV_URL
                            + urlStr.substring(REST_TRACKER_DEV_FALLBACK_URL.length());
                    }
                }
            }
        } else {
            // With the fallback preference on, a URL beginning with the production prefix keeps
            // everything after that prefix and gets the fallback prefix in front; with it off, the
            // reverse swap applies. URLs on other hosts pass through unchanged.
            if (urlStr.startsWith(REST_PROD_URL)) {
                if (SharedPreferencesHelper.isHttpFallbackUrlEnabled(this.context)) {
                    urlStr = REST_PROD_FALLBACK_URL + urlStr.substring(REST_PROD_URL.length());
                }
            } else if (urlStr.startsWith(REST_PROD_FALLBACK_URL)) {
                if (!SharedPreferencesHelper.isHttpFallbackUrlEnabled(this.context)) {
                    urlStr = REST_PROD_URL + urlStr.substring(REST_PROD_FALLBACK_URL.length());
                }
            }
        }

        // With skipResolving set, the rewritten URL is returned without any network access.
        if (skipResolving == false) {
            try {
                String resolvedDeepLink = resolveDeepLink(urlStr, mustResolveApk, followRedirects);
                return resolvedDeepLink;
            } catch (Exception e) {
                Logger.debug(TAG, e, "Error resolving click url");
                if (e instanceof AppOfferStartException) {
                    throw (AppOfferStartException) e;
                } else {
                    throw new AppOfferStartException(e.getMessage(), 500, "Failed to resolve deep link", urlStr);
                }
            }
        } else {
            return urlStr;
        }
    }

    /**
     * Walks the redirect chain by hand, one connection per hop, so each Location can be checked.
     * It returns early for a store scheme or store web host, for an .apk link when mustResolveApk
     * is set, or for any status below 300. Otherwise it keeps following until MAX_REDIRECTS hops
     * are used.
     */
    protected String resolveDeepLink(String url, boolean mustResolveApk, boolean followRedirects) throws IOException, AppOfferStartException {
        URL base = null;
        String currUrl = url;
        for (int i = 0; i < MAX_REDIRECTS; i++) {
            // base carries the previous absolute URL, so a relative Location such as /next
            // resolves against the host of the hop that returned it. On the first pass base is
            // null, so url must be absolute.
            base = new URL(base, currUrl);
            // Without followRedirects only the first hop is opened: on the second pass the first
            // Location, already made absolute, is returned.
            if (i > 0 && followRedirects == false) {
                Logger.debug(TAG, "Resolved our click url to: {0}", base.toString());
                return base.toString();
            }
            URLConnection uc = base.openConnection();
            // A URL whose connection is not an HttpURLConnection fails here with
            // MalformedURLException; HTTPS passes because HttpsURLConnection extends
            // HttpURLConnection.
            if ((uc instanceof HttpURLConnection) == false) {
                throw new MalformedURLException("Url is not http: " + currUrl);
            }
            HttpURLConnection conn = (HttpURLConnection) uc;
            // 30 second connect and read timeouts per hop; with five hops a single resolve can
            // wait up to about five minutes in the worst case.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            // Needed so the 3xx response and its Location header reach this code instead of being
            // followed inside the connection.
            conn.setInstanceFollowRedirects(false);
            conn.addRequestProperty("User-Agent", getUserAgent());
            int status = 0;

            try {
                Logger.debug(TAG, "Connecting to {0}...", currUrl);

                try {
                    conn.connect();
                    status = conn.getResponseCode();
                } catch (IOException e) {
                    // An "Unknown protocol" error still leaves a readable response code
                    if (e.getMessage() != null && e.getMessage().startsWith("Unknown protocol")) {
                        status = conn.getResponseCode();
                    } else {
                        // Any other connection failure is reported with status 0, since no
                        // response code was read.
                        throw new AppOfferStartException(e.getMessage(), 0, "Error connecting to server", currUrl);
                    }
                }

                // A 4xx or 5xx stops the chain and reports the server's status and message.
                if (status >= 400) {
                    throw new AppOfferStartException(conn.getResponseMessage(), status, "Error on server side", currUrl);
                }

                String nextUrl = conn.getHeaderField("Location");

                Logger.debug(TAG, "Next URL: {0}", nextUrl);

                // A missing or blank Location on a 2xx leaves currUrl as the URL just opened,
                // which the status check further down then returns.
                if (Utils.hasText(nextUrl) == false) {
                    // a 3xx must provide a Location header
                    if (status >= 300 && status < 400) {
                        throw new AppOfferStartException(conn.getResponseMessage(), status, "Empty redirect URL", currUrl);
                    }
                    Logger.debug(TAG, "No more redirection. Last URL: {0}", currUrl);
                } else {
                    // Trimmed because surrounding whitespace in the header would break the scheme,
                    // host and suffix checks below.
                    currUrl = nextUrl.trim();
                }

                // Matched against the next URL when a Location was given, or against the current
                // URL on a final response without one.
                if (currUrl.contains(STOP_REDIRECTING_MAGIC)) {
                    throw new IOException("Redirecting canceled");
                }

                // new URL(base, currUrl) throws for schemes the runtime has no handler for, so the
                // empty catch lets such values fall through to the next check instead of failing
                // the resolve.
                try {
                    if (currUrl.startsWith("market://") ||
                        "play.google.com".equals(new URL(base, currUrl).getHost()))
                    {
                        Logger.debug(TAG, "Got known redirect URL: {0}", currUrl);
                        return currUrl;
                    }
                } catch (Exception e) {
                }

                try {
                    if ((currUrl.startsWith("amzn://") || "www.amazon.com".equals(new URL(base, currUrl).getHost()))) {
                        Logger.debug(TAG, "Got known redirect URL: {0}", currUrl);
                        return currUrl;
                    }
                } catch (Exception e) {
                }

                // We catch 2xx of non special deep links here
                if (status < 300) {

                    // An .apk link is returned made absolute when mustResolveApk is set; the match
                    // looks only at the very end of the string.
                    if (mustResolveApk && (currUrl.endsWith(".apk"))) {
                        Logger.debug(TAG, "Got known apk URL: {0}", currUrl);
                        return (new URL(base, currUrl)).toString();
                    }

                    Logger.debug(TAG, "No more redirection for URL: {0}", currUrl);
                    try {
                        return (new URL(base, currUrl)).toString();
                    } catch (MalformedURLException e) {
                        throw e;
                    }
                }
            } finally {
                // Runs on every exit from the hop, including early returns and thrown exceptions,
                // so each connection is released before the next one opens.
                conn.disconnect();
            }

        }
        // Reached only when the fifth hop still redirected; currUrl then holds that hop's
        // Location, which is returned without being opened.
        Logger.debug(TAG, "Max redirects {0} reached. Last URL: {1}", MAX_REDIRECTS, currUrl);

        return (new URL(base, currUrl)).toString();
    }

    /**
     * Uploads advertiser query results keyed by the map's string keys. Each field map becomes one
     * JSON object, but only the SESSIONS field writes anything into it. An entry with only other
     * fields therefore becomes an empty object. A null or empty map sends nothing.
     */
    public void sendQueriedAdvertisers(HashMap<String, Map<PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields, String>> queryAdvertisers,
                                long lastResponseTs, boolean isFallbackUrl, String storeId) throws Exception {
        if (queryAdvertisers == null || queryAdvertisers.isEmpty()) {
            return;
        }

        // build body
        JSONObject body = new JSONObject();
        JSONObject advertiser;
        JSONArray sessions;
        JSONObject session;

        for (String key : queryAdvertisers.keySet()) {
            Map<PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields, String> data = queryAdvertisers.get(key);

            advertiser = new JSONObject();
            for (PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields querykey : data.keySet()) {
                try {
                    if (querykey == PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields.SESSIONS) {
                        // SESSIONS text is semicolon-separated pairs of start time and duration.
                        // For example, 100,30;250,45 becomes two objects, startTime 100 with
                        // durationSecs 30 and startTime 250 with durationSecs 45. They are stored
                        // under the lower-cased enum name.
                        String[] values = data.get(querykey).split(";");
                        sessions = new JSONArray();
                        if (values != null) {
                            for (String value : values) {
                                String[] sessionVal = value.split(",");
                                session = new JSONObject();
                                session.put("startTime", Long.parseLong(sessionVal[0]));
                                session.put("durationSecs", Long.parseLong(sessionVal[1]));
                                sessions.put(session);
                            }
                            advertiser.put(querykey.toString().toLowerCase(), sessions);
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException skips only the current field; the advertiser is still added
                    // with whatever was built so far.
                    Logger.debug(TAG, "Failed to add to JSON " + querykey + data.get(querykey));
                }
            }
            try {
                body.put(key, advertiser);
            } catch (JSONException e) {
                Logger.debug(TAG, "Failed to pack advertiser");
            }

        }

        StringBuilder sb = new StringBuilder(getRestUrl());
        sb.append("/rest/publisher/v1/advertisersQueryResults/?");
        super.addCommonParams(sb, advertisingId, false);
        sb.append("&lastResponseTs=").append(lastResponseTs);
        if(isTestModeEnabled()) {
            sb.append("&testVendorId=" + super.getTestVendorId());
        }
        if (storeId != null && !TextUtils.isEmpty(storeId)) {
            sb.append("&storeId=").append(URLEncoder.encode(storeId, "UTF-8"));
        }

        String url = sb.toString();
        HttpRequest post = new HttpRequest(url, HttpMethod.POST, getUserAgent());
        String requestBody = body.toString();
        setJsonBody(post, requestBody);
        Logger.debug(TAG, "Sending query advertisers to {0} with body {1}...", url, requestBody);
        try {
            HttpResponse response = execute(post);
            // A null response ends the call quietly and no retry is attempted.
            if (response == null) {
                return;
            }
            Logger.debug(TAG, "Sent query advertisers. Response: {0}", response);
        } catch (ServerNetworkingException e) {
            if (isFallbackUrl) {
                throw new IOException();
            } else {
                Logger.debug(TAG, "Https exception, retrying with fallback url");
                sendQueriedAdvertisers(queryAdvertisers, lastResponseTs, true, storeId);
            }
        }
    }

    /**
     * Reports installed packages and one started id. Nothing is sent unless at least one of the
     * two is present. The body then holds an installed array, a started array, or both.
     */
    public void sendConversionsInfo(Collection<String> conversions, String sendStartedID, boolean isFallbackUrl, String storeId) throws Exception {
        if ((conversions == null || conversions.isEmpty()) && Utils.hasText(sendStartedID) == false) {
            Logger.debug(TAG, "No conversions info provided");
            return;
        }
        StringBuilder sb = new StringBuilder(getRestUrl());
        sb.append("/rest/publisher/v1/installs/?");
        super.addCommonParams(sb, advertisingId, false);
        if(isTestModeEnabled()) {
            sb.append("&testVendorId=" + super.getTestVendorId());
        }
        if (storeId != null && !TextUtils.isEmpty(storeId)) {
            sb.append("&storeId=" + storeId);
        }

        String url = sb.toString();
        HttpRequest post = new HttpRequest(url, HttpMethod.POST, getUserAgent());
        JSONObject conversionMap = new JSONObject();
        if (conversions != null && conversions.isEmpty() == false) {
            conversionMap.put("installed", new JSONArray(conversions));
        }
        if (Utils.hasText(sendStartedID)) {
            JSONArray startedList = new JSONArray();
            startedList.put(sendStartedID);
            conversionMap.put("started", startedList);
        }
        String requestBody = conversionMap.toString();
        setJsonBody(post, requestBody);
        Logger.debug(TAG, "Sending conversion to {0} with body {1}...", url, requestBody);
        try {
            HttpResponse response = execute(post);
            if (response == null) {
                return;
            }
            Logger.debug(TAG, "Sent conversions. Response: {0}", response);
        } catch (ServerNetworkingException e) {
            if (isFallbackUrl) {
                throw new IOException();
            } else {
                Logger.debug(TAG, "Https exception, retrying with fallback url");
                sendConversionsInfo(conversions, sendStartedID, true, storeId);
            }
        }
    }

    /**
     * Sends per-key metrics as a deviceAppMetrics object that maps each key to its session count,
     * session duration and days available.
     */
    public void sendAppMetricsResults(Map<String, AppMetricsHelper.Result> AppMetricsResults, boolean isFallbackUrl, String storeId) throws Exception {
        if (AppMetricsResults == null || AppMetricsResults.isEmpty()) {
            Logger.debug(TAG, "No AppMetrics data provided");
            return;
        }
        StringBuilder sb = new StringBuilder(getRestUrl());
        sb.append("/rest/publisher/v1/appMetrics/?");
        super.addCommonParams(sb, advertisingId, false);
        if(isTestModeEnabled()) {
            sb.append("&testVendorId=" + super.getTestVendorId());
        }
        if (storeId != null && !TextUtils.isEmpty(storeId)) {
            sb.append("&storeId=" + storeId);
        }

        String url = sb.toString();
        HttpRequest post = new HttpRequest(url, HttpMethod.POST, getUserAgent());
        JSONObject appMetricsValues = new JSONObject();

        for (Map.Entry<String, AppMetricsHelper.Result> item : AppMetricsResults.entrySet()) {
            if (item == null) {
                continue;
            }
            JSONObject values = new JSONObject();
            values.put("sessionCount", item.getValue().sessionCount);
            values.put("sessionDuration", item.getValue().sessionDuration);
            values.put("daysAvailable", item.getValue().daysAvailable);
            appMetricsValues.put(item.getKey(), values);
        }

        JSONObject packet = new JSONObject();
        packet.put("deviceAppMetrics", appMetricsValues);

        String requestBody = packet.toString();
        setJsonBody(post, requestBody);
        Logger.debug(TAG, "Sending AppMetrics data to {0} with body {1}...", url, requestBody);
        try {
            HttpResponse response = execute(post);

            if (response == null) {
                return;
            }
            Logger.debug(TAG, "Sent AppMetrics data. Response: {0}", response);
        } catch (ServerNetworkingException e) {
            if (isFallbackUrl) {
                throw new IOException();
            } else {
                Logger.debug(TAG, "Https exception, retrying with fallback url");
                sendAppMetricsResults(AppMetricsResults, true, storeId);
            }
        }
    }

    public Map<String, Integer> fetchServerRewards(boolean isFallbackUrl, String storeId) throws Exception {
        return null;
    }

    /**
     * Fetches the service configuration with a POST. installedPkgs must be JSON object text and is
     * nested under reengage in the body. Invalid text makes the call throw before any request is
     * sent. Without text the request carries no body.
     */
    public JSONObject fetchSvcConfig(boolean isFallbackUrl, long lastResponseTs, String installedPkgs, String storeId)
        throws Exception {

        StringBuilder sb = new StringBuilder(getRestUrl());
        sb.append("/rest/publisher/v3/svc/?");
        super.addCommonParams(sb, advertisingId, false);
        sb.append("&lastResponseTs=").append(lastResponseTs);
        if (isTestModeEnabled()) {
            sb.append("&testVendorId=" + super.getTestVendorId());
        }
        if (storeId != null && !TextUtils.isEmpty(storeId)) {
            sb.append("&storeId=" + storeId);
        }

        sb.append("&ug=").append(Utils.isAppUpgraded(this.context));
        String url = sb.toString();
        HttpRequest get = new HttpRequest(url, HttpMethod.POST, getUserAgent());
        JSONObject requestParams = null;

        if (Utils.hasText(installedPkgs)) {
            requestParams = new JSONObject();
            requestParams.put("reengage", new JSONObject(installedPkgs));
            setJsonBody(get, requestParams.toString());
        }
        Logger.debug(TAG, "Fetching svc configuration from {0} with body {1} ...", url, requestParams);

        try {
            HttpResponse response = execute(get);
            // A null response yields null directly, without a fallback retry.
            if (response == null) {
                return null;
            }
            JSONObject responseJson = getJsonBody(response);
            Logger.debug(TAG, "Fetched configuration. Response: {0}", responseJson != null ?
                responseJson.toString() : "");
            return responseJson;
        } catch (ServerNetworkingException e) {
            if (isFallbackUrl) {
                throw new IOException();
            } else {
                Logger.debug(TAG, "Https exception, retrying with fallback url");
                return fetchSvcConfig(true, lastResponseTs, installedPkgs, storeId);
            }
        }
    }

    /**
     * Downloads raw bytes with a GET. Every failure, including a null response, is logged and
     * returned as null rather than thrown, so callers must check for null.
     */
    public byte[] fetchAppMetricsList(String appListUrl) throws Exception {

        Logger.debug(TAG, "Fetching AppMetricsList from {0}...", appListUrl);
        try {
            HttpRequest get = new HttpRequest(appListUrl, HttpMethod.GET, getUserAgent());
            HttpResponse response = execute(get);
            if (response == null) {
                return null;
            }
            Logger.debug(TAG, "Fetched AppMetricsList");
            byte[] arr = response.getByteArray();
            return arr;
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to fetch AppMetricsList");
            return null;
        }
    }

    /**
     * With impression data the array is POSTed as JSON; with null a plain GET hits the URL. Errors
     * are logged and swallowed, so a failed send never reaches the caller.
     */
    public void sendPromoImpressions(String URL, JSONArray impressionData) {
        try {
            HttpRequest req;
            if (impressionData != null) {
                req = new HttpRequest(URL, HttpMethod.POST, getUserAgent());
                setJsonBody(req, impressionData.toString());
            } else {
                req = new HttpRequest(URL, HttpMethod.GET, getUserAgent());
            }
            Logger.debug(TAG, "Sending promo imps {0} with body {1} ...", URL, impressionData);
            HttpResponse response = execute(req);
            Logger.debug(TAG, "Sent imps {0}", response);
        } catch (Exception e) {
            Logger.debug(TAG, e, "Exception failed to send imps");
        }
    }

    void clearDeviceState(String cookies, String advertising, boolean fallback, String storeId) throws IOException {
    }

    /**
     * Passes the dev and production URLs and both fallbacks to the inherited forceRefresheUrls;
     * the constants in this class stay as they are.
     */
    public void forceRefresheUrls() {
        super.forceRefresheUrls(REST_DEV_URL, REST_PROD_URL, REST_PROD_FALLBACK_URL, REST_DEV_FALLBACK_URL);
    }

}
