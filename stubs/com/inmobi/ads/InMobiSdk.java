package com.inmobi.ads;

import android.content.Context;

/**
 * Stand-in for InMobi's SDK entry (not the real SDK): nothing it is handed is kept.
 */
public class InMobiSdk {

    public enum Gender {
        MALE, FEMALE
    }

    public static void init(Context context, String accountId) {
    }

    public static void setYearOfBirth(int yearOfBirth) {
    }

    public static void setGender(Gender gender) {
    }
}
