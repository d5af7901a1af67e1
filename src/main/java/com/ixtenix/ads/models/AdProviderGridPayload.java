package com.ixtenix.ads.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a grid provider list: the backend's provider id, a colon, then the provider's JSON,
 * for example {@code admob-1:{"d":{"iT":"sdk","iD":{"pI":"admob"}},"p":{"placement":"x"}}}.
 * "d" holds the integration details and "p" the adapter's own parameters.
 */
public class AdProviderGridPayload {

    public String providerBackendId;
    public String providerPayloadJson;
    public AdProviderGridDetails details = new AdProviderGridDetails();
    /** The adapter's parameters ("p") as JSON, or null. */
    public String placement;
    public AdRequestTimeoutOverride adRequestTimeoutOverride;

    public static class AdRequestTimeoutOverride {
        public int adProviderAgeLimit = -1;
        public String adCoppaDynamic;
        public int adRequestTimeoutSeconds;
    }

    /**
     * @return the parsed entry, or null when it is not an id followed by a JSON object
     */
    public static AdProviderGridPayload getAdProviderGridPayload(String adProviderSummary) {
        // The first ":{" splits the id from the JSON, so the id may hold colons but not that pair;
        // "admob-1:{...}" gives "admob-1".
        int split = adProviderSummary == null ? -1 : adProviderSummary.indexOf(":{");
        if (split < 0) {
            return null;
        }
        AdProviderGridPayload payload = new AdProviderGridPayload();
        payload.providerBackendId = adProviderSummary.substring(0, split);
        // split + 1 keeps the opening brace, so the rest parses as an object.
        payload.providerPayloadJson = adProviderSummary.substring(split + 1);
        try {
            JSONObject json = new JSONObject(payload.providerPayloadJson);
            JSONObject d = json.optJSONObject("d");
            if (d != null) {
                // valueOf throws IllegalArgumentException on an unknown type, and the whole entry
                // is then dropped.
                payload.details.integrationType = AdProviderGridDetails.IntegrationType.valueOf(d.optString("iT", "sdk"));
                JSONObject iD = d.optJSONObject("iD");
                if (iD != null) {
                    // Null when absent, not an empty string.
                    payload.details.integrationData.sdkId = iD.optString("pI", null);
                    payload.details.integrationData.templateName = iD.optString("tN", null);
                }
            }
            JSONObject p = json.optJSONObject("p");
            // Kept as JSON text for the adapter to parse itself.
            payload.placement = p == null ? null : p.toString();
            JSONObject timeoutOverride = json.optJSONObject("adRequestTimeoutOverride");
            if (timeoutOverride != null) {
                payload.adRequestTimeoutOverride = new AdRequestTimeoutOverride();
                // -1 when absent, the same as when there is no override at all.
                payload.adRequestTimeoutOverride.adProviderAgeLimit = timeoutOverride.optInt("adProviderAgeLimit", -1);
                payload.adRequestTimeoutOverride.adCoppaDynamic = timeoutOverride.optString("adCoppaDynamic", null);
                // 0 when absent or not a number.
                payload.adRequestTimeoutOverride.adRequestTimeoutSeconds = timeoutOverride.optInt("adRequestTimeoutSeconds");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A malformed entry yields null, the same as one without ":{".
            return null;
        }
        return payload;
    }

    /**
     * @return the backend's provider id of a grid entry, or the text itself when it is not an
     * entry (such as "Grid defined")
     */
    public static String getBEIdentifierFromJson(String adProviderSummary) {
        AdProviderGridPayload payload = getAdProviderGridPayload(adProviderSummary);
        // Falls back to the text itself, so labels such as "Grid defined" pass through unchanged.
        return payload == null ? adProviderSummary : payload.providerBackendId;
    }
}
