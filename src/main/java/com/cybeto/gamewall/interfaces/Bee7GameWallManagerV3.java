package com.cybeto.gamewall.interfaces;

import android.view.View;

import java.util.Map;

/**
 * Adds native ad loading and display on top of the V2 game wall manager.
 */
public interface Bee7GameWallManagerV3 extends Bee7GameWallManagerV2 {

    /**
     * Start loading a Bee7ExternalOffer offer through the external networks configured.
     * This should be called before {@link #showNativeAdInViews(Map, Map)}
     */
    void startLoadingNativeAd();
    /**
     * Bee7ExternalOffer offer if available will be displayed into the provided views.
     * @param keyViews {@link Map} containing all the view to which the native ad will be bound.
     * @param importantKeys {@link Map} of additional values used when binding the native ad
     * @return true if the offer exists and is properly set, otherwise false
     */
    boolean showNativeAdInViews(Map<String, View> keyViews, Map<String, Object> importantKeys);
    /**
     * Triggerer when displaying the native ad called via {@link #showNativeAdInViews(Map, Map)} should be terminated
     */
    void closeNativeAd();
    /**
     * Checks if the native ad loaded via {@link #startLoadingNativeAd}
     * @return true is a native ad is available, otherwise false
     */
    boolean isNativeAdValid();

}
