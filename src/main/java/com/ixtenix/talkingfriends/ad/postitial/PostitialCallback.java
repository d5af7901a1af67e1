package com.ixtenix.talkingfriends.ad.postitial;

/**
 * The app's listener for the postitial, as O7Postitial takes it.
 */
public interface PostitialCallback {
}
