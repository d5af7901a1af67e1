/*
 * Holds one process-wide object that wraps the Vungle SDK's initialisation, the checks on error
 * messages, and the GDPR consent update. The Vungle adapters call init on their first fetch and
 * setGDPR before every load. init only logs its outcome, so the adapters learn about failures
 * solely through their own load callbacks.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;

import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;

public class VungleManager {
	
	private static final O7AdsLogger logger = O7AdsLoggerFactory.getO7AdsLogger(VungleManager.class); 
	/**
	 * Created eagerly when the class loads and exposed only through getInstance.
	 */
	private final static VungleManager INSTANCE = new VungleManager();
	
	/* GDPR */
	static private String CONSENT_MESSAGE_VERSION = "1.0.0";
	
	private VungleManager() {}
	
	public static VungleManager getInstance() {
		return INSTANCE;
	}

	/**
	 * synchronized makes concurrent calls run one at a time, but there is no guard here, so each
	 * call still reaches Vungle.init.
	 */
	public synchronized void init(Activity activity, final String appId, final String placementId) {
		Vungle.init(appId, activity.getApplicationContext(), new InitCallback() {
			@Override
			public void onSuccess() {
				logger.debug("init success");
			}
			
			@Override
			public void onError(Throwable cause) {
				if (isThrowableMessage(cause)) {
					String message = cause.getMessage();
					// Only the message "10009" is expanded with the app ID and placement; any
					// other message is logged unchanged.
					if (message.equals("10009")) {
						message = message + " (Could not init with the placements specified). AppId = " + appId + ", Placements = "+ placementId;
					}
					logger.debug("init failure: " + message);
				}
			}
			
			@Override
			public void onAutoCacheAdAvailable(String placementId) {}
		});
	}
	
	/**
	 * Returns true only when both the throwable and its message are non-null, so callers can
	 * safely use getMessage after a true result; otherwise it logs which of the two was missing.
	 */
	public boolean isThrowableMessage(Throwable cause ) {
		boolean isThrowableMessage = cause != null && cause.getMessage()!=null;
		
		if (!isThrowableMessage) {
			logger.debug(cause == null ? "Error throwable is null." : "Throwable message is null" + (cause.getClass().getSimpleName()!=null ? " [" + cause.getClass().getSimpleName() + "]." : "."));			
		} 
		
		return isThrowableMessage;
	}
	
	public void setGDPR(Adapter adapter){
		// Starts as opted out and switches to opted in only when all three hold: GDPR country, IBA
		// mode, and recorded consent for this adapter's network name.
		Vungle.Consent status = Vungle.Consent.OPTED_OUT;
		if (adapter.getAgeGateInfo().isGdprCountry() && adapter.isIBAMode() && adapter.getAgeGateInfo().haveConsentForProvider(adapter.getNetworkName().toString())) {
			status = Vungle.Consent.OPTED_IN;
		}
		Vungle.updateConsentStatus(status, CONSENT_MESSAGE_VERSION);
	}
}
