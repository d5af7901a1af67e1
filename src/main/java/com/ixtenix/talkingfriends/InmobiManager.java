/*
 * Two static entry points share only the InMobi SDK: initInMobi starts it once per process, and
 * setInMobiAgeAndGenderMaybe then forwards age-gate data, each piece only if the age gate allows
 * passing it.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;

import com.inmobi.ads.InMobiSdk;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;

/**
 * Starts the InMobi SDK once and hands it the age gate's year of birth and gender, for the over-13
 * placements only.
 */
public class InmobiManager {

    private static boolean sInitialized;

    public static void initInMobi(boolean debugMode, Activity activity) {
        if (sInitialized) {
            return;
        }
        sInitialized = true;
        InMobiSdk.init(activity, AdParams.InMobi.accountID);
    }

    public static void setInMobiAgeAndGenderMaybe(boolean is13plus, AdManager adManager) {
        if (!is13plus) {
            return;
        }
        Activity activity = adManager.getActivity();
        if (AgeGenderCheckHelper.canPassAge(activity)) {
            InMobiSdk.setYearOfBirth(adManager.getAgeGateYearOfBirth());
        }
        int gender = AdManager.getAgeGateUserGender(activity);
        // Unknown gender (-1) fails the positive check and is not sent; 1 maps to male and any
        // other positive code, such as 2, to female.
        if (AgeGenderCheckHelper.canPassGender(activity) && gender > 0) {
            InMobiSdk.setGender(gender == 1 ? InMobiSdk.Gender.MALE : InMobiSdk.Gender.FEMALE);
        }
    }
}
