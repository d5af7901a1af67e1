package com.mintegral.msdk;

/**
 * Stand-in for the Mintegral SDK's user data (not the real SDK): keeps age and gender.
 */
public class MIntegralUser {

    public int age;
    public int gender;

    public void setAge(int age) {
        this.age = age;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
