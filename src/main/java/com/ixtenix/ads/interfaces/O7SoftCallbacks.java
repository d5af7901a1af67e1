package com.ixtenix.ads.interfaces;

/**
 * An ad asks the app to pause (or resume) its own sound and action while the ad plays.
 */
public interface O7SoftCallbacks {

    void softPause(O7AdInfo adInfo);

    /**
     * Pair each softPause with a softResume so the app's sound returns.
     */
    void softResume(O7AdInfo adInfo);
}
