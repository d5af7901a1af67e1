package com.mintegral.msdk.out;

/**
 * Stand-in for the Mintegral SDK's banner size (not the real SDK): a size type, or the width and
 * height in dp that the developer sets.
 */
public class BannerSize {

    public static final int LARGE_TYPE = 1;
    public static final int MEDIUM_TYPE = 2;
    public static final int SMART_TYPE = 3;
    public static final int STANDARD_TYPE = 4;
    public static final int DEV_SET_TYPE = 5;

    private final int mType;
    private final int mWidth;
    private final int mHeight;

    public BannerSize(int type, int width, int height) {
        mType = type;
        mWidth = width;
        mHeight = height;
    }

    /** The width in dp: the developer's, 300 for a medium banner, else 320 (a smart one on a phone). */
    public int getWidth() {
        return mType == DEV_SET_TYPE ? mWidth : mType == MEDIUM_TYPE ? 300 : 320;
    }

    /** The height in dp: the developer's, 90 large, 250 medium, else 50. */
    public int getHeight() {
        return mType == DEV_SET_TYPE ? mHeight : mType == LARGE_TYPE ? 90 : mType == MEDIUM_TYPE ? 250 : 50;
    }
}
