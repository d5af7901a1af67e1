/*
 * Wraps a Smaato SDK interstitial as one ad provider. The constructor maps the SmaatoManager value
 * to a SmaatoType, which holds the provider id, the default publisher and adspace ids, and whether
 * this is the 13+ slot. init checks the ids and the age gate before any loading. fetchAd then
 * builds a fresh SDK object, sets the ids, COPPA and optional age and gender, and loads
 * asynchronously. The SDK listener callbacks set isReady and report back through adLoaded or
 * adFailed. haveAd and showAd read that state.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.AgeGenderCheckHelper;
import com.ixtenix.talkingfriends.SmaatoManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.smaato.soma.internal.requests.settings.UserSettings;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

import java.util.Calendar;

public class SmaatoInterstitial extends BaseInterstitial.BaseAd<SmaatoInterstitial.GridParams> implements
		BaseInterstitial.Ads, InterstitialAdListener {

	private static final String TAG = "SmaatoInterstitial";

	/**
	 * One constant per supported SmaatoManager value; the publisher and adspace ids here are
	 * defaults that grid params can override.
	 */
	private enum SmaatoType {

		UNDER_13 ("SmaatoInterstitial", AdParams.Smaato.publisherID, AdParams.Smaato.interstitialAdspaceID),
		OVER_13 ("SmaatoInterstitial-13plus", AdParams.Smaato.publisherID, AdParams.Smaato.interstitialAdspaceID13plus, true),
		SMAATO_2ND ("SmaatoInterstitial-2nd", AdParams.Smaato.publisherID, AdParams.Smaato.interstitialAdspaceID_2nd);

		private final String providerId;
		private final Integer publisherID;
		private final Integer adspaceID;
		/**
		 * True only for OVER_13; it makes init demand the age gate, disables COPPA and allows age
		 * and gender to be sent.
		 */
		private final boolean is13plus;

		SmaatoType(String providerId, Integer publisherID, Integer adspaceID) {
			this(providerId, publisherID, adspaceID, false);
		}

		SmaatoType(String providerId, Integer publisherID, Integer adspaceID, boolean is13plus) {
			this.providerId = providerId;
			this.publisherID = publisherID;
			this.adspaceID = adspaceID;
			this.is13plus = is13plus;
		}
	}

	/**
	 * Per-provider grid config; a null field means the matching SmaatoType default is used
	 * instead.
	 */
	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

		public Integer publisherId;
		public Integer placement;

		@Override
		protected String getParams() {
			return "publisherId=" + publisherId + ", placement=" + placement;
		}
	}

	private final SmaatoType mType;
	private final SmaatoManager mManager;
	private com.ixtenix.talkingfriends.ad.Interstitial mInterstitial;
	private Interstitial smaatoInterstitial;
	/**
	 * Set by onReadyToShow and cleared by onFailedToLoadAd; haveAd requires this flag and SDK
	 * readiness together.
	 */
	private boolean isReady;

	public SmaatoInterstitial(com.ixtenix.talkingfriends.ad.Interstitial interstitial, SmaatoManager smaatoIntType) {
		// BaseAd is an inner class, so the wrapping interstitial is passed as its enclosing
		// instance.
		interstitial.super();
		mManager = smaatoIntType;
		mInterstitial = interstitial;
		switch (smaatoIntType) {
			case SMAATO_13PLUS:
				mType = SmaatoType.OVER_13;
				break;
			case SMAATO:
				mType = SmaatoType.UNDER_13;
				break;
			case SMAATO_2ND:
				mType = SmaatoType.SMAATO_2ND;
				break;
			default:
				// Any other SmaatoManager value is rejected, so mType is always set after
				// construction.
				throw new IllegalStateException("SmaatoInterstitial type not provided!");
		}
	}

	@Override
	public void init() {
		super.init();

		final Integer publisherId = getPublisherId(false);
		Logger.debug(TAG, "Init(): publisherId " + publisherId + " , " + getProviderID());
		if (publisherId == null) {
			throw new MissingAdProviderIdException("setup: missing publisherId for: " + getProviderID());
		}
		final Integer adspaceId = getAdspaceId(false);
		Logger.debug(TAG, "Init(): adspaceId " + adspaceId);
		if (adspaceId == null) {
			throw new MissingAdProviderIdException("setup: missing adspaceId for: " + getProviderID());
		}

		// For the 13+ slot, init fails here when the ad manager disallows over-13 positions,
		// before any fetch happens.
		if (mType.is13plus && ! mInterstitial.getAdManagerCallback().getAdManager().canUseOver13AdPositions()) {
			throw new AgeGateNotPassedException(this);
		}
	}

	public String getProviderID() {
		return mType.providerId;
	}

	private Integer getPublisherId(boolean testMode) {
		if (testMode) {
			return AdParams.Smaato.test_publisherID;
		}
		// A grid publisherId of 1234 wins over the enum default; a null one falls back to
		// mType.publisherID.
		return (getGridParams().publisherId == null) ? mType.publisherID : getGridParams().publisherId;
	}

	private Integer getAdspaceId(boolean testMode) {
		if (testMode) {
			return AdParams.Smaato.test_adspaceID;
		}
		return (getGridParams().placement == null) ? mType.adspaceID : getGridParams().placement;
	}

	@Override
	public void fetchAd() {
		Logger.debug(TAG, "fetchAd()");

		// Each fetch replaces the previous SDK object, so showAd and haveAd only see the latest
		// request.
		smaatoInterstitial = new Interstitial(getActivity());
		smaatoInterstitial.setInterstitialAdListener(this);

		smaatoInterstitial.getAdSettings().setAdspaceId(getAdspaceId(isInTestMode()));
		smaatoInterstitial.getAdSettings().setPublisherId(getPublisherId(isInTestMode()));

		// COPPA is flagged for UNDER_13 and SMAATO_2ND, and left off only for OVER_13.
		smaatoInterstitial.getUserSettings().setCOPPA(!mType.is13plus);

		boolean canPassAge = false;
		boolean canPassGender = false;

		// Age and gender are only sent for the 13+ slot, and only when over-13 positions are
		// allowed and the helper permits each one.
		if (mType.is13plus && mInterstitial.getAdManagerCallback().getAdManager().canUseOver13AdPositions()) {
			canPassAge = AgeGenderCheckHelper.canPassAge(AdManager.getAdManagerCallback().getActivity());
			canPassGender = AgeGenderCheckHelper.canPassGender(AdManager.getAdManagerCallback().getActivity());
		}

		if (canPassAge) {
			int birthYear = getAdManager().getAgeGateYearOfBirth();
			if (birthYear > 0) {
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				// Age counts whole calendar years only, ignoring month and day; a stored year of 0
				// or less sends no age.
				int age = year - birthYear;
				smaatoInterstitial.getUserSettings().setAge(age);
			}
		}

		if (canPassGender) {
			int gender = getAdManager().getAgeGateUserGender(getAdManager().getActivity());
			// Gender code 1 maps to MALE and 2 to FEMALE; any other code leaves the gender unset.
			if (gender == 1) {
				smaatoInterstitial.getUserSettings().setUserGender(UserSettings.Gender.MALE);
			}
			if (gender == 2) {
				smaatoInterstitial.getUserSettings().setUserGender(UserSettings.Gender.FEMALE);
			}
		}

		smaatoInterstitial.asyncLoadNewBanner();
	}

	@Override
	public boolean showAd() {
		Logger.debug(TAG, "showAd()");

		// Returns false without showing when the SDK ad is not ready; fetchAd must have run first,
		// since smaatoInterstitial is only assigned there.
		if (! smaatoInterstitial.isInterstitialReady()) {
			return false;
		}

		// The ad manager is told by name before the SDK displays the ad.
		getAdManager().checkIfInterstitialWillBeShown(getName());

		smaatoInterstitial.show();

		return true;
	}

	@Override
	public BaseInterstitial.Ads newInstance() {
		Logger.debug(TAG, "newInstance()");
		// copyGridParams carries the publisherId and placement overrides over into the new
		// instance.
		return new SmaatoInterstitial(mInterstitial, mManager).copyGridParams(this);
	}

	@Override
	public boolean haveAd() {
		Logger.debug(TAG, "haveAd()");

		if (mInterstitial == null) {
			return false;
		}

		if (! isReady) {
			return false;
		}

		if (! smaatoInterstitial.isInterstitialReady()) {
			return false;
		}

		return true;
	}

	@Override
	public void onReadyToShow() {
		Logger.debug(TAG, "onReadyToShow()");
		isReady = true;
		adLoaded();
	}

	@Override
	public void onWillShow() {
		Logger.debug(TAG, "onWillShow()");
	}

	@Override
	public void onWillOpenLandingPage() {
		Logger.debug(TAG, "onWillOpenLandingPage()");
	}

	@Override
	public void onWillClose() {
		Logger.debug(TAG, "onWillClose()");
	}

	@Override
	public void onFailedToLoadAd() {
		Logger.debug(TAG, "onFailedToLoadAd()");
		isReady = false;
		// Failure is reported to the base with code 1, after readiness is cleared.
		adFailed(1);
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}
}
