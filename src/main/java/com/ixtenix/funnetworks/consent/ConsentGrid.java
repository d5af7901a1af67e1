/*
 * Holds a grid's consent settings: whether consent is required, the ad-network providers, a base
 * time and a validity period. onReceiveNewGrid parses a new block into the static current instance
 * and saves its JSON in the "consent" preferences. get returns current, first rebuilding it from
 * those preferences, or using a default instance when nothing is saved. A missing required flag
 * rejects the whole block, while a bad provider entry is only skipped.
 */
package com.ixtenix.funnetworks.consent;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsentGrid {
    private static final String TAG = ConsentGrid.class.getSimpleName();

    static final String AD_NETWORK_NAME_TAG = "cPN";
    static final String AD_NETWORK_ID_TAG = "aN";

    private static final String CONSENT_REQUIRED_TAG = "cR";
    private static final String CONSENT_FOR_AD_NETWORKS_TAG = "cFANs";
    private static final String FULL_CONSENT_BASE_DATE_TAG = "fCBD";
    private static final String CONSENT_VALID_PERIOD_TAG = "cVIDs";

    /**
     * 364*24*3600 = 31,449,600 is computed as an int, then times 1000L gives 31,449,600,000 ms.
     */
    private static final long DEFAULT_VALID_PERIOD = 364 * 24 * 3600 * 1000L;   // 364 days in ms

    private static final String PREFS = "consent";
    /**
     * Shared by every caller of get; set only by onReceiveNewGrid or by the first call to get.
     */
    private static ConsentGrid current;

    private boolean consentRequired = false;

    private List<ConsentProvider> consentForAdNetworks = new ArrayList<>();

    /**
     * Stays -1 when the block has no base time tag.
     */
    private long consentBaseTime = -1L;
    private long consentValidPeriod = DEFAULT_VALID_PERIOD;

    ConsentGrid(JSONObject conf) throws JSONException {
        // getBoolean throws when this tag is absent, so the whole block is rejected and
        // onReceiveNewGrid keeps the previous grid.
        consentRequired = conf.getBoolean(CONSENT_REQUIRED_TAG);

        if (conf.has(FULL_CONSENT_BASE_DATE_TAG)) {
            consentBaseTime = conf.getLong(FULL_CONSENT_BASE_DATE_TAG); // ms from Unix epoch
        } else {
            Logger.warning(TAG, "Grid data has no 'consentBaseTime ('fCBD')' tag");
        }
        if (conf.has(CONSENT_VALID_PERIOD_TAG)) {
            // Converts days to ms; for example, 30 days gives 30*24*3600*1000 = 2,592,000,000.
            consentValidPeriod = conf.getInt(CONSENT_VALID_PERIOD_TAG) * 24 * 3600 * 1000L;  // ms
        } else {
            Logger.warning(TAG, "Grid data has no 'consentValidPeriod ('cVIDs')' tag");
        }

        if (conf.has(CONSENT_FOR_AD_NETWORKS_TAG)) {
            JSONArray consentForAdNetworksJSON = conf.getJSONArray(CONSENT_FOR_AD_NETWORKS_TAG);
            List<ConsentProvider> consentForAdNetworks = new ArrayList<>();
            if (consentForAdNetworksJSON != null) {
                for (int i = 0; i < consentForAdNetworksJSON.length(); ++i) {
                    // A malformed entry is logged and skipped, and the rest of the list is still
                    // read.
                    try {
                        consentForAdNetworks.add(
                                new ConsentProvider(consentForAdNetworksJSON.getJSONObject(i)));
                    } catch (JSONException e) {
                        Logger.warning(TAG, "Unable to get json object idx: " + i +
                                " in " + consentForAdNetworksJSON, e);
                    }
                }
            } else {
                Logger.error(TAG, "No ad provider list in grid: " + conf.toString());
            }
            // Assigned only when the tag exists, so otherwise the field keeps its empty default
            // list.
            this.consentForAdNetworks = consentForAdNetworks;
        } else {
            Logger.error(TAG, "Grid data has no 'consentForAdNetworks ('cFANs')' tag");
        }
    }

    ConsentGrid(boolean consentRequired, List<ConsentProvider> consentForAdNetworks, long consentValidPeriod) {
        this.consentRequired = consentRequired;
        this.consentForAdNetworks = consentForAdNetworks;
        this.consentValidPeriod = consentValidPeriod;
    }

    /**
     * Not required, no providers, a 364-day period and a base time of -1.
     */
    ConsentGrid() {
        this(false, new ArrayList<>(), DEFAULT_VALID_PERIOD);
    }

    /**
     * Parses the grid's consent block and keeps it (and its JSON in preferences, for the next
     * run); an unreadable block keeps the one before.
     */
    public static void onReceiveNewGrid(JSONObject conf, Context context) {
        try {
            current = new ConsentGrid(conf);
            // Saved only after parsing succeeds, so get can rebuild the same grid on a later run.
            context.getSharedPreferences(PREFS, 0).edit().putString("iGC", conf.toString()).apply();
        } catch (JSONException e) {
            Logger.error(TAG, "Unreadable consent block: " + conf, e);
        }
    }

    /** The kept consent block; the default one when the grid never sent any. */
    static ConsentGrid get(Context context) {
        // Loads lazily on the first call; later calls return the same instance until a new grid
        // arrives.
        if (current == null) {
            String conf = context.getSharedPreferences(PREFS, 0).getString("iGC", null);
            try {
                current = conf == null ? new ConsentGrid() : new ConsentGrid(new JSONObject(conf));
            } catch (JSONException e) {
                // Saved text that no longer parses falls back to the default grid.
                current = new ConsentGrid();
            }
        }
        return current;
    }

    public boolean isConsentRequired() {
        return consentRequired;
    }

    public List<ConsentProvider> getConsentForAdNetworks() { return consentForAdNetworks; }

    public long getConsentValidPeriod() {
        return consentValidPeriod;
    }
    public void setConsentValidPeriod(long consentValidPeriod) {
        this.consentValidPeriod = consentValidPeriod;
    }

    public long getConsentBaseTime() {
        return consentBaseTime;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the required flag and the provider list are compared; base time and validity period
        // are ignored.
        return this == obj || obj != null && getClass() == obj.getClass() &&
                consentRequired == ((ConsentGrid) obj).consentRequired &&
                consentForAdNetworks.equals(((ConsentGrid) obj).consentForAdNetworks);
    }
}
