package com.cybeto.sdk.common;

import com.cybeto.sdk.common.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SignatureException;

/**
 * The points an advertiser's app (its source) hands to a publisher's app (the bee7claimdata
 * parameter): JSON signed with a SHA-1 over its source, publisher, timestamp and amount, as the
 * re-engage notification's background reward writes it too.
 */
public class ClaimData {

    private final String appId;
    private final String publisherId;
    private final int points;
    private final long timestamp;
    private final boolean hidden;
    private final boolean filterByMax;
    private final String signature;

    /**
     * Built by the advertiser's side for the given publisher.
     */
    public ClaimData(String appId, String publisherId, int points) {
        this.appId = appId;
        this.publisherId = publisherId;
        this.points = points;
        // The timestamp is signed too, so two claims built for the same points get different
        // signatures.
        this.timestamp = System.currentTimeMillis();
        this.hidden = false;
        this.filterByMax = false;
        // Only source, publisher, timestamp and points enter the signature.
        this.signature = sign(appId, publisherId, timestamp, points);
    }

    /**
     * Parsed by the publisher's side; refused unless its signature matches its content for this
     * publisher.
     */
    public ClaimData(String rawClaimData, String publisherId) throws JSONException, SignatureException {
        JSONObject json = new JSONObject(rawClaimData);
        this.appId = json.getString("source");
        // The publisher id comes from the caller, not the JSON, so data signed for another
        // publisher fails the check.
        this.publisherId = publisherId;
        this.points = json.getInt("amount");
        this.timestamp = json.getLong("timestamp");
        this.hidden = json.optBoolean("hidden", false);
        this.filterByMax = json.optBoolean("filterByMax", false);
        // A missing source, amount, timestamp or signature throws JSONException before any
        // signature check.
        this.signature = json.getString("signature");
        if (!sign(appId, publisherId, timestamp, points).equals(signature)) {
            throw new SignatureException("Claim data signature mismatch");
        }
    }

    private static String sign(String appId, String publisherId, long timestamp, int points) {
        // The fields are joined with no separator: "a1", "p2", timestamp 1000 and 50 points hash
        // "a1p2100050".
        return Utils.encodeWithAlgorithm(Utils.EncodingAlgorithm.SHA1, appId + publisherId + timestamp + points);
    }

    /**
     * The publisher id is not written, because the receiving side supplies its own when parsing.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("source", appId);
            json.put("amount", points);
            json.put("timestamp", timestamp);
            json.put("hidden", hidden);
            json.put("filterByMax", filterByMax);
            json.put("signature", signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String getAppId() {
        return appId;
    }

    public int getPoints() {
        return points;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isFilterByMax() {
        return filterByMax;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "ClaimData[" + appId + " -> " + publisherId + ", points=" + points + "]";
    }
}
