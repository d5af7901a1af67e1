package com.ixtenix.funnetworks.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.FileCopyUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The SDK's HTTP client (HttpURLConnection) and its JSON helpers.
 */
public class RESTClient {

	public enum RequestType {
		GET, POST
	}

	/**
	 * 30 seconds, used by getString for both the connect and the read timeout.
	 */
	private static final int DEFAULT_TIMEOUT = 30000;

	/**
	 * Sends the request (a POST sends postData as its body) and returns the open response.
	 */
	public static MyHttpResponse getResponse(String url, String postData, RequestType type, String userAgent,
			StringBuilder responseErrorMsg, int timeout, Map<String, String> headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The same value, in milliseconds, bounds connecting and each read; 0 means no limit.
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestMethod(type.name());
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		// These come after User-Agent, so a "User-Agent" entry replaces it; for a POST the
		// Content-Type below replaces any given here.
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// A POST with null postData sends no body and no Content-Type.
		if (type == RequestType.POST && postData != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// Writing the body sends the request; the stream is closed before the response is
			// read.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(postData.getBytes(StandardCharsets.UTF_8));
			}
		}
		MyHttpResponse response = new MyHttpResponse(connection);
		// The status message (for example "Not Found") is added only for 400 and above; a 3xx
		// comes back with nothing added.
		if (response.getResponseCode() >= 400 && responseErrorMsg != null) {
			responseErrorMsg.append(connection.getResponseMessage());
		}
		return response;
	}

	/**
	 * The body of a 2xx response. Another code is put in responseCodeHolder, and then null is
	 * returned when nullOnError, else InvalidResponseCodeException is thrown.
	 */
	public static String getString(String url, String postData, RequestType type, String userAgent,
			StringBuilder responseCodeHolder, Map<String, String> headers, boolean nullOnError) throws IOException {
		MyHttpResponse response = getResponse(url, postData, type, userAgent, null, DEFAULT_TIMEOUT, headers);
		// The connection is closed on every path, the throw and the null return included.
		try {
			int code = response.getResponseCode();
			if (code < 200 || code >= 300) {
				// responseCodeHolder must not be null whenever the code can fall outside 2xx.
				responseCodeHolder.append(code);
				if (nullOnError) {
					return null;
				}
				throw new InvalidResponseCodeException(code);
			}
			// The body is decoded as UTF-8 whatever charset the server names.
			return new String(FileCopyUtils.copyToByteArray(response.getResponse()), StandardCharsets.UTF_8);
		} finally {
			response.closeConnection();
		}
	}

	public static JSONObject getJSONObject(String url, String postData, RequestType type, String userAgent,
			StringBuilder responseCodeHolder) throws IOException, JSONException {
		// nullOnError is false, so a non-2xx code throws instead of handing null to JSONObject.
		return new JSONObject(getString(url, postData, type, userAgent, responseCodeHolder, null, false));
	}

	/** The value under key as an array: an array as it is, a single value wrapped in one, none empty. */
	public static JSONArray JSONArrayOrJSONObjectToJSONArray(JSONObject o, String key) {
		// optJSONArray is null both for a missing key and for a non-array value; the has check
		// tells them apart. Example: {"a":5} gives [5], {} gives [].
		JSONArray array = o.optJSONArray(key);
		if (array == null) {
			array = new JSONArray();
			if (o.has(key)) {
				array.put(o.opt(key));
			}
		}
		return array;
	}

	/** The first object of the array whose key holds id, or null. */
	public static JSONObject findJSONObjectWithId(JSONArray array, String key, String id) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			// The null fallback skips objects without the key; a non-string value is compared in
			// its string form, so 7 matches id "7".
			if (o != null && id.equals(o.optString(key, null))) {
				return o;
			}
		}
		return null;
	}
}
