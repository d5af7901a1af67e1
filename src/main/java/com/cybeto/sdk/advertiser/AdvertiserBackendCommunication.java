/*
 * Sends the advertiser configuration request and returns the parsed JSON reply, mapping HTTP
 * failures onto the caller's exception types. fetchConfig builds a POST URL from the base REST
 * URL, the common device parameters, the last configuration timestamp and optional test-vendor and
 * store ids, then hands the request to the inherited execute.
 */
package com.cybeto.sdk.advertiser;

import android.content.Context;
import android.text.TextUtils;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.ServerNetworkingException;
import com.cybeto.sdk.common.communication.Bee7HttpClient;
import com.cybeto.sdk.common.communication.Bee7HttpClientException;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

final class AdvertiserBackendCommunication extends AbstractBackendCommunication {

    private static final String REST_DEV_URL = "https://dev.backend.example";
    private static final String REST_PROD_URL = "https://api.backend.example";

    private static final String REST_PROD_FALLBACK_URL = "https://api-fallback.backend.example";
    private static final String REST_DEV_FALLBACK_URL = "https://dev-fallback.backend.example";

    /**
     * Signals that the backend answered 404 for this device; AdvertiserWorker catches it and
     * persists a rejected state.
     */
    public static class RejectedException extends Exception {

    }

    public AdvertiserBackendCommunication(Context context, String apiKey, String userAgent, boolean optOut) {
        super(Utils.getBackendUrl(context, REST_DEV_URL, REST_PROD_URL, 1), REST_PROD_FALLBACK_URL, REST_DEV_FALLBACK_URL, apiKey, userAgent, context, optOut);
    }

    public JSONObject fetchConfig(String advertisingId, long configTs, boolean useFallback, String storeId) throws IOException,
            RejectedException, JSONException {
        StringBuilder url = new StringBuilder(getRestUrl());
        url.append("/rest/advertiser/v1/devices/?");
        // Returns whether the advertising id was used; only in that case does a 2xx reply mark the
        // transition to that id.
        boolean adidMode = addCommonParams(url, advertisingId, true);
        url.append("&lastResponseTs=").append(configTs);
        if (isTestModeEnabled()) {
            url.append("&testVendorId=" + getTestVendorId());
        }

        // A null or empty store id adds no parameter; otherwise the id is URL-encoded as UTF-8.
        if (storeId != null && !TextUtils.isEmpty(storeId)) {
            url.append("&storeId=").append(URLEncoder.encode(storeId, "UTF-8"));
        }

        String urlString = url.toString();
        Bee7HttpClient.HttpRequest request = new Bee7HttpClient.HttpRequest(urlString, Bee7HttpClient.HttpMethod.POST, getUserAgent());
        Logger.debug(TAG, "Fetching configuration from {0}...", urlString);
        Bee7HttpClient.HttpResponse response = null;
        try {
            response = execute(request);
            // A null response is passed up as a null configuration rather than as an error.
            if (response == null) return null;

            int status = response.getStatusCode();
            // Example: status 204 with adidMode true sets the transition flag; status 302, or
            // adidMode false, leaves it unchanged.
            if ((status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE) && adidMode) {
                setTransitionedToADID(true);
            }

        } catch (Bee7HttpClientException e) {
            // Only 404 becomes RejectedException; every other client error status propagates
            // unchanged.
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) throw new RejectedException();
            throw e;
        } catch (ServerNetworkingException e) {
            // At most one retry: the recursive call passes useFallback true, so a second
            // networking failure ends in a plain IOException.
            if (useFallback) throw new IOException();
            Logger.debug(TAG, "Https exception, retrying with fallback url");
            return fetchConfig(advertisingId, configTs, true, storeId);
        }

        Logger.debug(TAG, "Fetched configuration. Response: {0}", response);

        JSONObject result = getJsonBody(response);
        // The library version key is added to the parsed body, so callers receive it alongside the
        // backend's own fields.
        result.put("bee7LibVersion", "5.0.3");
        return result;
    }

}
