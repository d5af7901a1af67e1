package com.ixtenix.funnetworks.consent;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;

/**
 * The app's consent state, following the consent block of the last grid.
 */
public class ConsentTool {

	private static final String TAG = ConsentTool.class.getSimpleName();
	private static ConsentTool instance;

	private final Context context;
	private ConsentGrid consentGrid;

	private ConsentTool(Context context) {
		// getInstance passes the application context.
		this.context = context;
		consentGrid = ConsentGrid.get(context);
	}

	public static synchronized ConsentTool getInstance(Context context) {
		if (instance == null) {
			// The first caller's application context is kept for the life of the process.
			instance = new ConsentTool(context.getApplicationContext());
		}
		return instance;
	}

	public void onReceiveNewGrid() {
		// Each new grid re-reads the consent block, so later checks follow it.
		consentGrid = ConsentGrid.get(context);
		Logger.debug(TAG, "Consent grid: required %s, providers %s", consentGrid.isConsentRequired(), consentGrid.getConsentForAdNetworks());
	}

	/** The user's country needs consent (GDPR) when the grid says consent is required. */
	public boolean isGdprCountry() {
		return consentGrid.isConsentRequired();
	}

	/**
	 * Where consent is required, only a provider of the consent block whose consent is given and
	 * still valid may be used; elsewhere every provider may.
	 */
	public boolean haveConsentForProvider(String providerId) {
		// Where consent is not required, every provider passes.
		if (!consentGrid.isConsentRequired()) {
			return true;
		}
		for (ConsentProvider provider : consentGrid.getConsentForAdNetworks()) {
			// Provider ids are compared ignoring case.
			if (provider.getId().equalsIgnoreCase(providerId)) {
				// The period and base time are divided by 1000 before use: 86400000 becomes 86400.
				return provider.hasValidConsent(consentGrid.getConsentValidPeriod() / 1000, consentGrid.getConsentBaseTime() / 1000, context);
			}
		}
		// A provider that the consent block does not list gets no consent.
		return false;
	}
}
