/*
 * Loads and shows an AdMob interstitial. AdmobCallbacks translates SDK events into base adapter
 * events. A load failure becomes NO_FILL, open becomes show success, leaving the app becomes a
 * click, and close becomes an unrewarded close. setup creates the callbacks, so it must run before
 * fetch. Each fetch builds a new InterstitialAd with the IBA and COPPA flags from AdmobManager.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class AdmobNonRewardedAdapter extends FullpageAdapter<AdmobNonRewardedAdapter.GridParams> {
	private static final String TAG = "AdmobNonRewardedAdapter";
	
	/**
	 * Private and not set in this class, so test mode passes null and the hashed ANDROID_ID is
	 * used.
	 */
	private String mTestDeviceId = null;
	
	private AdmobCallbacks mAdmobCallbacks;
	private InterstitialAd mInterstitial;
	
	public AdmobNonRewardedAdapter(Context context, String adId, O7AdType type) {
		super(context, adId, type);
	}

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        mAdmobCallbacks = new AdmobCallbacks();
    }

    private class AdmobCallbacks extends AdListener {
    	@Override
    	public void onAdFailedToLoad(int errorCode) {
    		getLogger().debug("onAdFailedToLoad, errorCode: " + errorCode);
    		// The error code is only logged; every failure is reported as NO_FILL.
    		AdmobNonRewardedAdapter.super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    	}
    	
		@Override
		public void onAdLoaded() {
			getLogger().debug("onAdLoaded");
			AdmobNonRewardedAdapter.super.onAdLoadSuccess();
		}
		
		@Override
		public void onAdOpened() {
			getLogger().debug("onAdOpened");
			AdmobNonRewardedAdapter.super.onAdShowSuccess();
		}
    	
    	@Override
    	public void onAdLeftApplication() {
    		getLogger().debug("onAdLeftApplication");
    		AdmobNonRewardedAdapter.super.onAdClicked();
    	}
    	
    	@Override
    	public void onAdClosed() {
    		getLogger().debug("onAdClosed");
    		// Interstitials carry no reward, so the close is always reported as false.
    		AdmobNonRewardedAdapter.super.onAdClosed(false);
    	}
    }	

	@Override
	public void fetch( Activity activity ) {
		// A new interstitial is created on every fetch, replacing the previous one.
		mInterstitial = new InterstitialAd( activity );
        mInterstitial.setAdUnitId( getId() );
        mInterstitial.setAdListener( mAdmobCallbacks );
        Bundle extras = new Bundle();
        AdRequest.Builder builder = new AdRequest.Builder();
        AdmobManager.setIBA( this, builder, extras, getCoppaDynamic() );
        builder.addNetworkExtras(new AdMobExtras(extras));
        // In test mode the device is registered as a test device before the request is built.
        if ( true == isTestMode() ) {
            builder.addTestDevice( AdmobManager.getAndSetDeviceIdinMD5( getApplicationContext(), mTestDeviceId ) );
        }
        mInterstitial.loadAd( builder.build() );
	}	
	
	@Override
	public void show( Activity activity ) {
		
        // fetch must have run first. If loading has not finished, the show fails at once instead
        // of waiting.
        if ( mInterstitial.isLoaded() ) {
            mInterstitial.show();
        } else {
        	super.onAdShowFail();
        }
	}	

	/**
	 * Returns the same placement as getPlacementId and is used as the ad unit id in fetch.
	 */
	public String getId() {
		return getGridParams().placement;
	}

	@Override
	public String getPlacementId() {
        return getGridParams().placement;
	}
	
	@Override
	public boolean isForceIBAFilters() {
		String coppa = getCoppaDynamic();
		return coppa != null && (coppa.equals("eval") || coppa.equals("none"));
	}
	
	public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
		public String placement;

		public GridParams() {
		}

		public GridParams(String placement ) {
			this.placement = placement;
		}

		@Override
		protected String getParams() {
			return "placement=" + placement;
		}
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}
}
