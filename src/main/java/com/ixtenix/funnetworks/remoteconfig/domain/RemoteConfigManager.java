package com.ixtenix.funnetworks.remoteconfig.domain;

import com.ixtenix.funnetworks.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the remote configuration block ("rC") of the last grid response.
 */
public class RemoteConfigManager {

	private static final String TAG = RemoteConfigManager.class.getSimpleName();

	private volatile JSONObject config = new JSONObject();

	public void processNetworkResponse(String response) {
		try {
			JSONObject rC = new JSONObject(response).optJSONObject("rC");
			config = rC != null ? rC : new JSONObject();
		} catch (JSONException e) {
			Logger.warning(TAG, "Unreadable grid response", e);
		}
	}
}
