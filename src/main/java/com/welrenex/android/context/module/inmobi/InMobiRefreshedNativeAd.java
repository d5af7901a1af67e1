/*
 * Wraps a loaded native ad object with its view, its listener, its load time and copies of its
 * properties, and returns them through the ab methods. The class holds no logic of its own except
 * two points. In getLoadedParams, the b callback forwards the identifier to onStart. In expires,
 * the result is decided by the NOT_EXPIRING_AD key.
 */
package com.welrenex.android.context.module.inmobi;

import com.inmobi.ads.InMobiNative;

import welrenex.ab;
import welrenex.fi;
import welrenex.fo;
import welrenex.go;
import welrenex.kw;
import welrenex.t;
import welrenex.w;
import welrenex.y;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMobiRefreshedNativeAd implements ab {
	
	
	private static final Logger logger = LoggerFactory
			.getLogger(InMobiRefreshedNativeAd.class);
	private final com.inmobi.ads.InMobiNative inMobiNative;
	private final go listener;
	private final y propertiesStates;
	private final fo createdView;
	private final long loadedTime;
	private final kw<Void, fi> onStart;
	private final Map<String, String> properties;
	
	public InMobiRefreshedNativeAd(
			long nativeAdCreated, 
			kw<Void, fi> onStart, 
			fo createdView,
			Map<String, String> properties, 
			go listener, 
			com.inmobi.ads.InMobiNative nativeAd) {
		inMobiNative=nativeAd;
		this.listener=listener;
		// Separate HashMap copies go to y and to the expiry map, so later changes to the caller's
		// map reach neither.
		propertiesStates = new y(new HashMap<String, String>(properties));
		this.createdView=createdView;
		loadedTime=nativeAdCreated;
		this.onStart=onStart;
		this.properties =new HashMap<String, String>(properties); 
	}

	
	
	@Override
	public go getListener() {
		return listener;
	}
	
	

	@Override
	public w getLoadedParams() {
		// A fresh w is built per call with the stored loadedTime. Only b acts: it logs, then
		// passes the identifier to onStart. a and c are empty.
		return new w(
				loadedTime,
				new t() {
					@Override
					public void a(fi ident) {
						
					}

					@Override
					public void b(fi ident) {
						logger.debug("post impresssion");
						onStart.a(ident);
					}

					@Override
					public void c(fi ident) {
						
					}
				});
	}

	@Override
	public boolean expires() {
		// The key's presence alone prevents expiry. Its value is not read and may be empty or
		// null.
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



	public InMobiNative getInMobiNative() {
		return inMobiNative;
	}
	
	

}
