package com.ixtenix.ads.interfaces;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The banner: shown in the container that the app gives, until hidden.
 */
public interface O7BannerAd extends O7Ad {

    /**
     * Replaces the container's views with the banner once loaded; see BannerAdManager.
     */
    void show(Activity activity, ViewGroup container);

    void hide();
}
