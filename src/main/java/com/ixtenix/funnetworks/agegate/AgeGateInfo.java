package com.ixtenix.funnetworks.agegate;

import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.funnetworks.util.agegate.AgeGateUtil;
import com.ixtenix.talkingfriends.event.EventBus;

import org.json.JSONObject;

import java.util.Calendar;

/**
 * The age gate state. Its grid part: the grid says whether the age screen is needed
 * ("ageScreen"); where it is not, the age gate counts as passed. The grid's user data ("uD")
 * carries the user's age gate answer from the backend (year of birth "aGBY", gender "aGG"); it
 * is kept, and becomes the user's answer when the user gave none here.
 */
public class AgeGateInfo {

	private static final String TAG = AgeGateInfo.class.getSimpleName();

	/** The gender the grid gives (-1 unknown), as the ad networks take it. */
	public enum Gender {
		UNKNOWN(-1), MALE(1), FEMALE(2);

		private final int value;

		Gender(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	protected final Context context;

	public AgeGateInfo(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The grid has said whether the age screen is needed. */
	public static boolean haveAgeGateResponse(Context context) {
		return Util.getGridSharedPreferences(context).contains(GridManager.JSON_AGE_SCREEN);
	}

	/** Keeps the age gate answer of the new grid's user data, and takes it when the user gave none. */
	public static void onGridUpdate(Context context) {
		Logger.debug(TAG, "Grid updated; age screen needed: %s", isAgeScreenNeeded(context));
		JSONObject userData;
		try {
			userData = new JSONObject(Util.retrieveData(context, GridManager.FILE_JSON_RESPONSE)).optJSONObject(GridManager.FB_USER_DATA);
		} catch (Exception e) {
			Logger.warning(TAG, "Unreadable grid", e);
			return;
		}
		int yearOfBirth = userData == null ? -1 : userData.optInt(GridManager.FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH, -1);
		Util.getGridSharedPreferences(context).edit()
				.putInt(GridManager.FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH, yearOfBirth)
				.putInt(GridManager.FB_USER_DATA_AGE_GATE_GENDER, userData == null ? -1 : userData.optInt(GridManager.FB_USER_DATA_AGE_GATE_GENDER, -1))
				.apply();
		if (yearOfBirth > 0 && !Util.getAppSharedPreferences(context).contains(AgeGateUtil.PREF_AGE_SCREEN_OLD_ENOUGH_KEY)) {
			AgeGateUtil.setUserOldEnough(context, yearOfBirth);
		}
	}

	private static boolean isAgeScreenNeeded(Context context) {
		return Util.getGridSharedPreferences(context).getBoolean(GridManager.JSON_AGE_SCREEN, true);
	}

	/**
	 * Reports the age gate state that the grid implies and tells it on the main thread (-1200:
	 * passed or not), as the grid alone may pass it.
	 */
	public void verifyAgeGateStateFromGrid(BigQueryTracker bqTracker) {
		final boolean passed = getAgeGateState() == AgeGateState.AGE_GATE_PASSED;
		bqTracker.addEvent(new BigQueryEvent.Builder("age-gate", "grid-state").setP2(String.valueOf(passed)).build(context));
		Util.postOnMainThread(new Runnable() {
			@Override
			public void run() {
				EventBus.getInstance().fireEvent(-1200, passed);
			}
		});
	}

	/** The user's answer; without one, passed where the grid needs no age screen. */
	public AgeGateState getAgeGateState() {
		switch (AgeGateUtil.checkAge(context)) {
			case IS_OLD_ENOUGH:
			case DONT_ASK_FOR_AGE:
				return AgeGateState.AGE_GATE_PASSED;
			case NOT_OLD_ENOUGH:
				return AgeGateState.AGE_GATE_FAILED;
			default:
				return AgeGateState.AGE_GATE_NOT_ANSWERED;
		}
	}

	/** The backend's answer (from the user's other apps) is too young. */
	public boolean didFailAgeGateInOtherApps() {
		int yearOfBirth = Util.getGridSharedPreferences(context).getInt(GridManager.FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH, -1);
		return yearOfBirth > 0 && !AgeGateUtil.isUserOldEnough(yearOfBirth);
	}

	public boolean isGdprCountry() {
		return ConsentTool.getInstance(context).isGdprCountry();
	}

	public boolean haveConsentForProvider(String provider) {
		return ConsentTool.getInstance(context).haveConsentForProvider(provider);
	}

	/** The year of birth goes to the ad networks only for a user who passed, where the grid opts in. */
	public boolean canPassAge() {
		return getAgeGateState() == AgeGateState.AGE_GATE_PASSED
				&& Util.getGridSharedPreferences(context).getBoolean(GridManager.JSON_AGE_OPT_IN, false);
	}

	public boolean canPassGender() {
		return canPassAge() && getAgeGateUserGender() != Gender.UNKNOWN;
	}

	/** The kept year of birth, -1 when none is kept (too young or not answered). */
	public int getAgeGateYearOfBirth() {
		return AgeGateUtil.getYearOfBirth(context);
	}

	public Gender getAgeGateUserGender() {
		int value = Util.getGridSharedPreferences(context).getInt(GridManager.FB_USER_DATA_AGE_GATE_GENDER, -1);
		for (Gender gender : Gender.values()) {
			if (gender.getValue() == value) {
				return gender;
			}
		}
		return Gender.UNKNOWN;
	}

	/**
	 * The user is older than the provider's age limit (no limit: below 1), counted in calendar
	 * years as the age gate counts them.
	 */
	public boolean isProviderAgeGatePassed(int ageLimit) {
		int yearOfBirth = getAgeGateYearOfBirth();
		return ageLimit < 1 || yearOfBirth > 0 && Calendar.getInstance().get(Calendar.YEAR) - yearOfBirth > ageLimit;
	}
}
