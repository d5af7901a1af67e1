package com.cybeto.gamewall.interfaces;

import android.view.View;

import java.util.Map;

/**
 * Binds a native ad into the views of a container it is given.
 */
public interface ViewContainerClient {

    /**
     * Views and custom data come keyed by string; the result tells whether the ad was shown.
     */
    boolean showNativeAdInViews(Map<String, View> viewContainerMap, Map<String, Object> customDataMap);

    void closeNativeAd();
}
