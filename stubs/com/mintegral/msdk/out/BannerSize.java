package com.mintegral.msdk.out;

/**
 * Stand-in for the Mintegral SDK's banner size (not the real SDK): the stand-in's banner does not depend on it.
 */
public class BannerSize {

    public BannerSize(int type, int width, int height) {
    }
}
