package com.inmobi.ads;

import android.content.Context;

/**
 * Stand-in for InMobi's SDK entry (not the real SDK): keeps the account id and the user's year of
 * birth and gender it is handed.
 */
public class InMobiSdk {

    public enum Gender {
        MALE, FEMALE
    }

    public static String accountId;
    public static int yearOfBirth;
    public static Gender gender;

    public static void init(Context context, String accountId) {
        InMobiSdk.accountId = accountId;
    }

    public static void setYearOfBirth(int yearOfBirth) {
        InMobiSdk.yearOfBirth = yearOfBirth;
    }

    public static void setGender(Gender gender) {
        InMobiSdk.gender = gender;
    }
}
