package com.ixtenix.talkingfriends;

import android.content.Context;

import com.ixtenix.funnetworks.agegate.AgeGateInfo;

/**
 * Whether the user's age and gender may go to the ad networks (the age gate's answer).
 */
public class AgeGenderCheckHelper {

    /**
     * Builds a new AgeGateInfo on every call; nothing is kept here between calls.
     */
    public static boolean canPassAge(Context context) {
        return new AgeGateInfo(context).canPassAge();
    }

    public static boolean canPassGender(Context context) {
        return new AgeGateInfo(context).canPassGender();
    }
}
