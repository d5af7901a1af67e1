package com.ixtenix.ads.interfaces;

import android.app.Activity;

import java.util.List;

/**
 * An ad format's manager as the app sees it.
 */
public interface O7Ad {

    /**
     * A null callback is allowed: the managers check it before each report.
     */
    void setCallback(O7AdCallbacks callback);

    /**
     * Overrides the grid's provider list; null goes back to the grid's.
     */
    void setManuallySelectedProviders(List<String> providerList);

    void onResume(Activity activity);

    void onPause(Activity activity);
}
