package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;

import com.ixtenix.funnetworks.FunNetworks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event: its group (gid), name (p1), values p2 to p5, elapsed time and custom
 * data, with the app, the UID and the time it was made.
 */
public class BigQueryEvent {

	/**
	 * This is the builder's own object, so builder calls made after build still change the built
	 * event.
	 */
	private final JSONObject json;

	private BigQueryEvent(JSONObject json) {
		this.json = json;
	}

	public JSONObject toJSON() {
		return json;
	}

	public static class Builder {
		private final JSONObject json = new JSONObject();

		public static Builder createBuilder(String gid, String p1) {
			return new Builder(gid, p1);
		}

		public Builder(String gid, String p1) {
			put("gid", gid);
			put("p1", p1);
		}

		public Builder setElapsedTime(Long elapsedTime) {
			return put("eT", elapsedTime);
		}

		public Builder setP2(String p2) {
			return put("p2", p2);
		}

		public Builder setP3(Long p3) {
			return put("p3", p3);
		}

		public Builder setP4(Long p4) {
			return put("p4", p4);
		}

		public Builder setP5(String p5) {
			return put("p5", p5);
		}

		public Builder setCustomData(String customData) {
			return put("cD", customData);
		}

		/** Another value of the event, such as the event tracker's eid, p1 to p5, res and data. */
		public Builder set(String key, String value) {
			return put(key, value);
		}

		public BigQueryEvent build(Context context) {
			put("appId", context.getPackageName());
			// Before FunNetworks.init has set a UID this is null, and putOpt then leaves "uid"
			// out.
			put("uid", FunNetworks.getUID());
			// appId, uid and ts are set last, so they overwrite any same-named values passed to
			// set().
			put("ts", System.currentTimeMillis());
			return new BigQueryEvent(json);
		}

		private Builder put(String key, Object value) {
			try {
				// putOpt does nothing for a null value, so a null argument leaves the key out or
				// keeps its earlier value.
				json.putOpt(key, value);
			} catch (JSONException e) {
				// a number that is not finite is left out
			}
			return this;
		}
	}
}
