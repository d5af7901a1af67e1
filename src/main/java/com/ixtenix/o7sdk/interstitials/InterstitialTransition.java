package com.ixtenix.o7sdk.interstitials;

import android.text.TextUtils;

/**
 * A transition of the game (from one screen to another) on which an interstitial may show.
 */
public class InterstitialTransition {

    private String mTransitionFrom;
    private String mTransitionTo;

    public void setTransitionFrom(String transitionFrom) {
        mTransitionFrom = transitionFrom;
    }

    public void setTransitionTo(String transitionTo) {
        mTransitionTo = transitionTo;
    }

    /**
     * Both ends must match. An unset end matches only a null argument, because TextUtils.equals
     * counts two nulls as equal.
     */
    public boolean transitionEqualsTo(String from, String to) {
        return TextUtils.equals(mTransitionFrom, from) && TextUtils.equals(mTransitionTo, to);
    }
}
