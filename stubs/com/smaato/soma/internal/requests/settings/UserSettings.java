package com.smaato.soma.internal.requests.settings;

/**
 * Stand-in for Smaato's user targeting of a request (not the real SDK); the request records it as
 * its {@link #toString()}.
 */
public class UserSettings {

    public enum Gender {
        MALE,
        FEMALE
    }

    private boolean mCoppa;
    private int mAge;
    private Gender mGender;

    public void setCOPPA(boolean coppa) {
        mCoppa = coppa;
    }

    public void setAge(int age) {
        mAge = age;
    }

    public void setUserGender(Gender gender) {
        mGender = gender;
    }

    @Override
    public String toString() {
        return "coppa=" + mCoppa + " age=" + mAge + " gender=" + mGender;
    }
}
