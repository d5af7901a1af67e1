/*
 * Decides whether an ad adapter may track and show ads for a user, returning an AdapterSkipReason
 * where PASSED means it may. The checks run in a fixed order and the first match wins: age gate
 * not passed, then the phone's limit-ad-tracking flag or missing ad info, then a failed gate in
 * other apps, then per-provider consent in GDPR countries, else the app-level tracking switch. For
 * example, a user with limit-ad-tracking on in a GDPR country gets IBA_OPT_OUT_PHONE even if
 * consent exists.
 */
package com.ixtenix.ads.utils;

import android.content.Context;

import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class AgeGateInfo extends com.ixtenix.funnetworks.agegate.AgeGateInfo implements NonObfuscatable {
	private static final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(AgeGateInfo.class);

	private O7AdInfo mO7AdInfo;
	/**
	 * Starts true; it is read only in the non-GDPR branch, so it has no effect for GDPR-country
	 * users.
	 */
	private boolean mEnableAdTracking = true;

	public AgeGateInfo(O7AdInfo o7AdInfo, Context context) {
		super(context);
		mO7AdInfo = o7AdInfo;
	}

	public boolean getAdTrackingEnabledStatus() {
		return mEnableAdTracking;
	}

	public void setAdTrackingEnabledStatus(boolean enableAdTracking) {
		mEnableAdTracking= enableAdTracking;
	}

	public O7AdInfo getO7AdInfo() {
		return mO7AdInfo;
	}

	public AdapterSkipReason canTrackAndShowAgeGatePassedAds(
			String className
	) {
		AdapterSkipReason skipReason = AdapterSkipReason.PASSED;

		// Every state other than AGE_GATE_PASSED falls to AGE_GATE_FAILED without running any of
		// the tracking or consent checks.
		if (getAgeGateState() == AgeGateState.AGE_GATE_PASSED) {

			//When Google disables tracking, we should force override the app also
			if (mO7AdInfo == null || mO7AdInfo.isLAT) {
				skipReason = AdapterSkipReason.IBA_OPT_OUT_PHONE;
				mLogger.debug("AdTracking is disabled in Google settings. Returning false for age gate");
			} else if (didFailAgeGateInOtherApps()) {
				skipReason = AdapterSkipReason.AGE_GATE_FAILED_IN_OTHER_APPS;
				mLogger.debug("User failed age gate in some other app. Returning false for age gate");
			} else if (isGdprCountry()) {
				mLogger.debug("Checking for GDPR consent");
				// Consent is looked up by the adapter's class name, so each provider can get a
				// different answer for the same user.
				if (!haveConsentForProvider(className)) {
					skipReason = AdapterSkipReason.CONSENT_FAILED;
					mLogger.debug("User not consented");
				}
			} else {
				mLogger.debug("Checking for IBA opt out");
				if (!getAdTrackingEnabledStatus()) {
					skipReason = AdapterSkipReason.IBA_OPT_OUT_SETTINGS;
					mLogger.debug("AdTracking is disabled in app settings. Returning false for age gate");
				}
			}
		} else {
			skipReason = AdapterSkipReason.AGE_GATE_FAILED;
			mLogger.debug("User did not pass age by being over 13. Returning false for age gate");

		}

		return skipReason;
	}
}
