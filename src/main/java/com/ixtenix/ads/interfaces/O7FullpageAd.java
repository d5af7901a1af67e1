package com.ixtenix.ads.interfaces;

import android.app.Activity;

/**
 * A full-screen format (interstitial, rewarded video): fetch through the waterfall, then show.
 */
public interface O7FullpageAd extends O7Ad {

    void fetch(Activity activity);

    void show(Activity activity);

    /**
     * True from a successful fetch until a show takes the ad.
     */
    boolean isLoaded();

    void setSoftCallback(O7SoftCallbacks softCallback);
}
