package com.ixtenix.ads.utils;

/**
 * Class to keep track of banner requests test
 */
public enum BannerRequestingABTest {

    GROUP_A("default"),
    GROUP_B("resumed"),
    GROUP_C("restarted");

    private final String value;

    BannerRequestingABTest(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }

    /**
     * Matches on the string value, not the enum name; null, unknown or mixed-case input falls back
     * to GROUP_A, so this never returns null.
     */
    public static BannerRequestingABTest testGroupFromValue(String groupValue) {
        for (BannerRequestingABTest testGroup : values()) {
            if (testGroup.value.equals(groupValue)) {
                return testGroup;
            }
        }
        return GROUP_A; // by default every user has no group
    }
}
