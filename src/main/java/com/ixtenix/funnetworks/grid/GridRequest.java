package com.ixtenix.funnetworks.grid;

import android.content.Context;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.RESTClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * One grid download from one backend host: a POST of the custom JSON to the grid URL, which
 * carries the UID, the last download times and why the grid is refreshed ("rR").
 */
class GridRequest {

	private final String url;
	private final JSONObject customPostJSON;

	GridRequest(Context context, String hostUrl, long lastGridDownload, long newsTs, String pid, GridRefreshReason gridRefreshReason, JSONObject customPostJSON) {
		// The URL is built on the given host rather than the kept base URL, so each host can be
		// tried; rR comes after the grid URL's own parameters.
		this.url = Uri.parse(FunNetworks.getGridUrl(hostUrl, lastGridDownload, newsTs, SignatureType.GRID, context, pid)).buildUpon()
				.appendQueryParameter("rR", gridRefreshReason.name()).build().toString();
		this.customPostJSON = customPostJSON;
	}

	/** The grid; InvalidResponseCodeException when the host answers with an error code. */
	JSONObject callHome() throws IOException, JSONException {
		// The URL is fixed when the request is made, and the same custom JSON is posted as the
		// body on each call.
		return RESTClient.getJSONObject(url, customPostJSON.toString(), RESTClient.RequestType.POST, FunNetworks.getUserAgent(), new StringBuilder());
	}
}
