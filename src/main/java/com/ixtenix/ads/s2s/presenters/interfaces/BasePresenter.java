package com.ixtenix.ads.s2s.presenters.interfaces;

import android.app.Activity;

/**
 * Shows one S2S ad reply (MRAID or VAST).
 */
public interface BasePresenter {

    /**
     * Prepares the reply; false means it cannot be shown.
     */
    boolean loadAd(Activity activity);

    boolean showAd(Activity activity);

    void fail();
}
