package com.mintegral.msdk;

/**
 * Stand-in for the Mintegral SDK's user data (not the real SDK): nothing is kept.
 */
public class MIntegralUser {

    public void setAge(int age) {
    }

    public void setGender(int gender) {
    }
}
