package com.ixtenix.ads.adapters;

import com.ixtenix.ads.utils.AgeGateInfo;
import com.smaato.soma.internal.requests.settings.UserSettings;

import java.util.Calendar;

/**
 * Hands the user's targeting to a Smaato request: an adapter outside IBA mode asks for COPPA
 * treatment; one in IBA mode is not child-directed and passes the age and gender that the age gate
 * lets through.
 */
public class SmaatoManager {

    public static void setIBA(BaseAdapter adapter, UserSettings userSettings) {
        // COPPA is set on every call before the IBA check, so non-IBA requests always get it
        // turned on.
        userSettings.setCOPPA(!adapter.isIBAMode());
        if (!adapter.isIBAMode()) {
            return;
        }
        AgeGateInfo ageGateInfo = adapter.getAgeGateInfo();
        if (ageGateInfo.canPassAge()) {
            int yearOfBirth = ageGateInfo.getAgeGateYearOfBirth();
            // A non-positive year means none is known, so no age is sent. The age is this year
            // minus the birth year, so it can be one too high before the birthday.
            if (yearOfBirth > 0) {
                userSettings.setAge(Calendar.getInstance().get(Calendar.YEAR) - yearOfBirth);
            }
        }
        if (ageGateInfo.canPassGender()) {
            int gender = ageGateInfo.getAgeGateUserGender().getValue();
            // Only 1 and 2 map; any other value leaves the gender unset.
            if (gender == 1) {
                userSettings.setUserGender(UserSettings.Gender.MALE);
            }
            if (gender == 2) {
                userSettings.setUserGender(UserSettings.Gender.FEMALE);
            }
        }
    }
}
