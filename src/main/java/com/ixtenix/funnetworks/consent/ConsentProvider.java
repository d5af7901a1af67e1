/*
 * Holds one consent provider's record: network id, display name, whether consent was given,
 * whether it was already shown, and when it was given. Records come from the public constructor,
 * from a consent-grid JSON object, or from Jackson through the annotated fields and the "aN"/"cPN"
 * setters. hasValidConsent chains the checks: consent must be given, and its timestamp must
 * neither precede a cutoff nor be older than a validity period measured against the verified
 * current time. A provider that was never shown passes both time checks.
 */
package com.ixtenix.funnetworks.consent;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         This class represents consent provider data object
 */

@SuppressWarnings({"unused"})
public class ConsentProvider {

    private static final String TAG = "ConsentProvider";

    @JsonProperty("id")
    private String id;
    @JsonProperty("displayName")
    private String displayName;
    @JsonProperty("consentProvided")
    private boolean consentProvided = false;
    @JsonProperty("alreadyShown")
    private boolean alreadyShown = false;
    @JsonProperty("consentTimestamp")
    private long consentTimestamp = -1;

    // Leaves id and display name null until they are set.
    ConsentProvider(){}

    public ConsentProvider(@NonNull String id, @NonNull String displayName, boolean consentProvided) {
        this.id = id;
        this.displayName = displayName;
        this.consentProvided = consentProvided;
    }

    // A provider of the grid's consent block: its network id ("aN"), display name ("cPN") and
    // whether the user's consent is given ("consentProvided", absent: not given).
    ConsentProvider(JSONObject provider) throws JSONException {
        // getString throws JSONException when either the id or the name key is missing.
        // alreadyShown and the timestamp keep their defaults.
        this(provider.getString(ConsentGrid.AD_NETWORK_ID_TAG), provider.getString(ConsentGrid.AD_NETWORK_NAME_TAG), provider.optBoolean("consentProvided"));
    }

    ConsentProvider(@NonNull String id, @NonNull String displayName, boolean consentProvided, boolean alreadyShown, long consentTimestamp) {
        this.id = id;
        this.displayName = displayName;
        this.consentProvided = consentProvided;
        this.alreadyShown = alreadyShown;
        this.consentTimestamp = consentTimestamp;
    }

    // Lets Jackson fill id from the JSON key "aN" as well as from "id".
    @JsonSetter("aN")
    private void setNetworkId(@NonNull String networkId) {
        this.id = networkId;
    }

    @JsonSetter("cPN")
    private void setNetworkName(@NonNull String networkName) {
        this.displayName = networkName;
    }


    /********************************
     *  Getters and setters
     ********************************/


    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean getConsentProvided() {
        return consentProvided;
    }

    public long getConsentTimestamp() {
        return consentTimestamp;
    }

    public void setConsentProvided(boolean consentProvided) {
        this.consentProvided = consentProvided;
    }

    public void setConsentTimestamp(long consentTimestamp) {
        this.consentTimestamp = consentTimestamp;
    }

    public boolean hasConsentBeenShownBefore() {
        return alreadyShown;
    }

    public void setShown(boolean isShown) {
        this.alreadyShown = isShown;
    }

    @Override
    public String toString() {
        return "ConsentProvider{" +
                "id='" + id + '\'' +
                ", displayName='" + displayName + '\'' +
                ", consentProvided=" + consentProvided +
                ", alreadyShown=" + alreadyShown +
                ", consentTimestamp=" + consentTimestamp +
                '}';
    }

    /********************************
     *  Validation methods
     ********************************/

    public boolean isExpired(long consentValidityPeriodSeconds, Context context) {
        boolean result = false;

        // A provider that was never shown counts as not expired, and the clock is not read.
        if (!hasConsentBeenShownBefore()) {
            return result;
        }

        long currentTimestamp = Util.getVerifiedCurrentTimestamp(context);

        // The comparison is strict: with timestamp 1000 and period 500, current time 1600 is
        // expired but 1500 is not.
        if (getConsentTimestamp() + consentValidityPeriodSeconds < currentTimestamp) {
            result = true;
        }

        if (result) {
            Logger.debug(TAG, "'%s' expired. CurrentTime: '%d' consentTime: '%d' validPeriod: '%d'", getId(), currentTimestamp, getConsentTimestamp(), consentValidityPeriodSeconds);
        }

        return result;
    }

    public boolean isConsentTimeValid(long consentValidSinceTimeSeconds) {

        if (!hasConsentBeenShownBefore()) {
            return true;
        }

        boolean isConsentTimeValid = true;

        // For example, timestamp 900 with cutoff 1000 is invalid, while a timestamp equal to the
        // cutoff is valid.
        if (getConsentTimestamp() < consentValidSinceTimeSeconds) {
            isConsentTimeValid = false;
        }

        Logger.debug(TAG, "'%s' consent time is %s", getId(), isConsentTimeValid ? "'valid'" : "'invalid'");

        return isConsentTimeValid;
    }

    public boolean isConsentValid(long consentValidityPeriodSeconds, long consentValidSinceTimeSeconds, Context context) {
        // The cutoff check runs first. isExpired, which reads the verified clock, runs only if
        // that check passes.
        return isConsentTimeValid(consentValidSinceTimeSeconds) && !isExpired(consentValidityPeriodSeconds, context);
    }

    public boolean hasValidConsent(long consentValidityPeriodSeconds, long consentValidSinceTimeSeconds, Context context) {
        // Without given consent this returns false before any time check or clock read.
        return getConsentProvided() && isConsentValid(consentValidityPeriodSeconds, consentValidSinceTimeSeconds, context);
    }
}
