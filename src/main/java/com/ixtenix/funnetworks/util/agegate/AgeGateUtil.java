package com.ixtenix.funnetworks.util.agegate;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.tracker.EventTrackerCommonEvents;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.Calendar;

/**
 * Holds only static members and is never instantiated.
 */
public abstract class AgeGateUtil {

    /**
     * SharedPreferences Key PREF_AGE_SCREEN_OLD_ENOUGH_KEY
     */
    public static final String PREF_AGE_SCREEN_OLD_ENOUGH_KEY = "ageScreenOldEnough";

    /**
     * SharedPreferences key for the year of birth
     */
    public static final String PREF_AGE_SCREEN_YEAR_OF_BIRTH = "ageScreenYearOfBirth";

    public static final String PREF_DEBUG_AGE_GATE_KEY = "debugAgeGate";

    public static final String FLURRY_SHARING_ENABLED_EVENT_ID = "SharingEnabled";
    public static final String FLURRY_SHARING_ENABLED_PARAM_ID = "enabled";

    /**
     * Age where user becomes adult
     */
    public static final int AGE_SCREEN_AGE_ADULT = 13;

    private static EventTracker eventTracker = null;

    public enum AgeCheckDebug {
        SET_BY_GRID, ONCE, NEVER
    }
    
    /**
     * Public and mutable; NEVER makes checkAge skip any stored answer.
     */
    public static AgeCheckDebug ageCheckDebug = AgeCheckDebug.SET_BY_GRID;

    public enum AgeCheckResult {
        ASK_FOR_AGE, DONT_ASK_FOR_AGE, IS_OLD_ENOUGH, NOT_OLD_ENOUGH
    }
    
    /**
     * Sets the event tracker
     */
    public static void setEventTracker(EventTracker et) {
        eventTracker = et;
    }

    /**
     * @param context Current context
     * @return AgeCheckResult object
     */
    public static AgeCheckResult checkAge(Context context) {
        return checkAge(Util.getAppSharedPreferences(context), Util.getGridSharedPreferences(context));
    }

    /**
     * @param defApp  Default application shared preferences
     * @param defGrid Default grid shared preferences
     * @return AgeCheckResult object
     */
    public static AgeCheckResult checkAge(SharedPreferences defApp, SharedPreferences defGrid) {
        
        if(ageCheckDebug == AgeCheckDebug.NEVER) {
            return AgeCheckResult.DONT_ASK_FOR_AGE;
        }
        
        AgeCheckResult ackr = null;
       
        // contains() tells "never asked" apart from a stored false. A stored answer wins over the
        // ONCE and SET_BY_GRID modes.
        if(defApp.contains(PREF_AGE_SCREEN_OLD_ENOUGH_KEY)) {
            if(defApp.getBoolean(PREF_AGE_SCREEN_OLD_ENOUGH_KEY, false)) {
                ackr = AgeCheckResult.IS_OLD_ENOUGH;                    
            } else {          
                ackr = AgeCheckResult.NOT_OLD_ENOUGH;                    
            }
        }

        if(ackr != null) {
            return ackr;
        }

        if( ageCheckDebug == AgeCheckDebug.ONCE ) {
            return AgeCheckResult.ASK_FOR_AGE;
        }
        
        return defGrid.getBoolean(GridManager.JSON_AGE_SCREEN, true) ? AgeCheckResult.ASK_FOR_AGE : AgeCheckResult.DONT_ASK_FOR_AGE;
    }

    /**
     * If a user enters age in AgeScreen
     *
     * @param context   Current context
     * @param yearOfBirth Year user entered
     */
    public static void setUserOldEnough(Context context, int yearOfBirth) {
        //Check if user is old enough
        Logger.debug("==077==", "yob = " + yearOfBirth);
        boolean isUserOldEnough = isUserOldEnough(yearOfBirth);
        SharedPreferences sharedPrefs = Util.getAppSharedPreferences(context);
        SharedPreferences.Editor spe = sharedPrefs.edit();
        // report sharing status only on first age gate screen shown
        if(!sharedPrefs.contains(PREF_AGE_SCREEN_OLD_ENOUGH_KEY)) {
            SharedPreferences gridPrefs = Util.getGridSharedPreferences(context);
            if(gridPrefs.getBoolean("asrEnabled", false)) {
                Analytics.logEvent(FLURRY_SHARING_ENABLED_EVENT_ID, FLURRY_SHARING_ENABLED_PARAM_ID, (isUserOldEnough) ? "yes" : "no");
            }
            eventTracker.logEvent(EventTrackerCommonEvents.eventSharingEnabled,
                    "p1", isUserOldEnough ? "yes" : "no");
        }
        spe.putBoolean(PREF_AGE_SCREEN_OLD_ENOUGH_KEY, isUserOldEnough);
        // The year is stored only for users old enough. Otherwise -1 is stored, the same value
        // getYearOfBirth returns when nothing was saved.
        spe.putInt(PREF_AGE_SCREEN_YEAR_OF_BIRTH, isUserOldEnough ? yearOfBirth : -1);
        // apply updates the in-memory preferences at once, so a following checkAge sees the new
        // answer before the disk write ends.
        spe.apply();
        // The age gate state change (passed or not) goes to its listeners on the main thread (AGM
        // tells the game).
        final boolean passed = isUserOldEnough;
        Util.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().fireEvent(-1200, passed);
            }
        });
    }

    public static int getYearOfBirth(Context context){
        return Util.getAppSharedPreferences(context).getInt(PREF_AGE_SCREEN_YEAR_OF_BIRTH,-1);
    }
    
    /**
     * Compares calendar years only and ignores month and day. A difference of 14 passes and
     * exactly 13 fails.
     */
    public static boolean isUserOldEnough(int yearOfBirth) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        return (currentYear - yearOfBirth) > AGE_SCREEN_AGE_ADULT;
    }
}
