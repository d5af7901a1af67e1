package com.welrenex.android;

/**
 * Stand-in for the WelreNex SDK's ad listener (not the real SDK).
 */
public interface AdEventsListener {
    void adLoaded();

    void adImpression();

    void adFailedToLoad();

    void videoStarted();

    void videoCompleted(boolean completed);

    void adDismissed();
}
