/*
 * Holds a BelbeLixSession together with its view, its listener, its load time, copies of its
 * properties and two display flags, and returns them through the ab methods. Unlike the other
 * wrappers it has no start callback. Its w callback c instead hands null to the session's
 * setActivityContext. Expiry depends only on whether the NOT_EXPIRING_AD key is present.
 */
package com.welrenex.android.context.module.belbelix;

import welrenex.ab;
import welrenex.fi;
import welrenex.fo;
import welrenex.go;
import welrenex.t;
import welrenex.w;
import welrenex.y;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelbeLixRefreshedAd implements ab {
	
	private static final Logger logger = LoggerFactory
			.getLogger(BelbeLixRefreshedAd.class);
	
	private final boolean useWide;
	private final boolean isVideo;
	/**
	 * This is the only non-final instance field, but the code shown assigns it only in the
	 * constructor.
	 */
	private BelbeLixSession session;
	private final go listener;
	private final y propertiesStates;
	private final fo createdView;
	private final long loadedTime;
	private final Map<String, String> properties;
	
	public BelbeLixRefreshedAd(
			long nativeAdCreated, 
			fo createdView,
			Map<String, String> properties, 
			go listener, 
			BelbeLixSession nativeAd, 
			boolean isv, 
			boolean isw) {
		// Note the parameter order: isv sets isVideo and comes before isw, which sets useWide.
		useWide=isw;
		isVideo=isv;
		this.session=nativeAd;
		this.listener=listener;
		// The property states and the expiry check each get a separate copy of the caller's map.
		propertiesStates = new y(new HashMap<String, String>(properties));
		this.createdView=createdView;
		loadedTime=nativeAdCreated;
		this.properties =new HashMap<String, String>(properties); 
	}
	
	
	public boolean isVideo() {
		return isVideo;
	}

	
	@Override
	public go getListener() {
		return listener;
	}
	
	

	@Override
	public w getLoadedParams() {
		// Each call builds a new w with the same loadedTime. Here only c acts, and a and b do
		// nothing.
		return new w(
				loadedTime,
				new t() {
					
					@Override
					public void c(fi ident) {
						// clearing the activity releases the loaded ad
						session.setActivityContext(null);
					}
					
					@Override
					public void a(fi ident) {
					}
					
					@Override
					public void b(fi ident) {
					}
				});
	}

	@Override
	public boolean expires() {
		// Only the key's presence counts. Its value, even null, is ignored.
		return !properties.containsKey("NOT_EXPIRING_AD");
	}

	@Override
	public fo adView() {
		return createdView;
	}

	@Override
	public y getPropertyStates() {
		return propertiesStates;
	}



	public BelbeLixSession getSession() {
		return session;
	}



	public boolean useWide() {
		return useWide;
	}

}
