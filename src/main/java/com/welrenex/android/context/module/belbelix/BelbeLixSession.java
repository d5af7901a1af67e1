/*
 * Loads at most one native assets ad per session handle on demand and records the outcome in
 * fields that callers poll. A non-null activity passed to setActivityContext posts a load that
 * uses the stored context and app ID. The pool callback later sets adLoaded on success or adFailed
 * on failure, which sdkIsAdAvailable, adFailed and getLoadedAd then read. A null activity destroys
 * the handle if one exists. showAd, close and videoListener take part in none of this.
 */
package com.welrenex.android.context.module.belbelix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativeassets.NativeAssetsAd;
import com.belbelix.sdk.nativeassets.NativeAssetsAdPool;
import com.belbelix.sdk.nativeassets.NativeAssetsConfig;
import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;
import com.belbelix.sdk.nativeassets.model.NativeAssets;

import welrenex.bn;
import welrenex.ku;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelbeLixSession {
	
	private static final Logger logger = LoggerFactory.getLogger(BelbeLixSession.class);

	private final Context context;
	private final String appID;
	private final String adType;
	private final Map<String, String> properties;
	/**
	 * Set only by the success callback. Non-null means an ad and its assets are ready.
	 */
	private NativeLoadedAd adLoaded;
	/**
	 * Set to true on failure and never reset in this class.
	 */
	private boolean adFailed;
	/**
	 * Assigned from the pool's load call inside the posted runnable, so it stays null until that
	 * runnable has run.
	 */
	private NativeAssetsAd nativeAssetsAd;
	private bn.a videoListener = new bn.a() {
	};
	
	public BelbeLixSession(Context context, String appId, String type, Map<String, String> properties) {
		this.properties=properties;
		this.adType=type;
		this.context=context;
		this.appID=appId;
	}

	public void setActivityContext(Activity activity) {
		// a non-null activity starts loading the ad on the main thread,
		// a null activity destroys an ad that was already created
		Handler handler = new ku(Looper.getMainLooper());
		logger.debug("avo ad set activity "+activity);
		// A load needs an activity, a non-null app ID and no existing handle. The activity itself
		// is never passed to the load, which uses the stored context.
		if(activity!=null && appID!=null && nativeAssetsAd==null){
			logger.debug("avo ad load start");
			final Handler fHandler = handler;
			fHandler.post(new Runnable(){
				@Override
				public void run() {
					NativeAssetsConfig.Builder builder = new NativeAssetsConfig.Builder();
					nativeAssetsAd = NativeAssetsAdPool.load(context, appID, builder, new NativeAssetsAdCallback() {
						@Override
						public void onAdOpened(@NonNull NativeAssetsAd nativeAssetsAd) {
						}
						@Override
						public void onAdLoaded(@NonNull NativeAssetsAd nativeAssetsAd, @NonNull NativeAssets nativeAssets) {
							logger.debug("appnext ad loaded ");
							adLoaded = new NativeLoadedAd(nativeAssetsAd, nativeAssets);
						}
	
						@Override
						public void onAdFailed(@NonNull NativeAssetsAd nativeAssetsAd, @NonNull ResponseStatus responseStatus) {
							logger.debug("appnext ad failed "+responseStatus);
							logger.debug("appnext ad toString "+responseStatus.toString());
							logger.debug("appnext ad name "+responseStatus.name());
							logger.debug("appnext ad ordinal "+responseStatus.ordinal());
							// Only the flag is recorded. The status is just logged, and adLoaded
							// keeps whatever value it had.
							adFailed=true;
						}
						
						@Override
						public void onAdClicked(@NonNull NativeAssetsAd nativeAssetsAd) {
						}
						
					});
				}
			});
		}else if (activity==null && nativeAssetsAd!=null){
			// Neither nativeAssetsAd nor adLoaded is cleared here. So afterwards sdkIsAdAvailable
			// can still return true, and a later non-null activity will not start a new load.
			nativeAssetsAd.destroy();
		}
	}
	
	public void showAd(Activity activity){
		
	}
	
	
	public void close() {
		stopAd();
	}
	
	private void stopAd() {
	}

	/**
	 * Becomes true once the success callback has run and stays true from then on.
	 */
	public boolean sdkIsAdAvailable() {
		return adLoaded!=null;
	}

	public boolean adFailed() {
		return adFailed;
	}
	
	public void setVideoListener(bn.a videoListener){
		this.videoListener=videoListener;
	};

	public NativeLoadedAd getLoadedAd() {
		return adLoaded;
	}

}
