package com.ixtenix.talkingfriends.ad.postitial;

/**
 * The postitial (an ad shown when the user leaves the app), as O7Postitial holds it.
 */
public interface O7PostitialSpec {
}
