/*
 * Exposes banner ad size and screen size to the JavaScript in the ad web view, and lets that
 * script report a load failure. Ad width and height come from the base bridge, with a fallback of
 * 320 by 50 when the stored value is zero or negative.
 */
package com.ixtenix.ads.s2s.javascript;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.s2s.S2SAdapterEventCallback;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBannerJSBridge;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBaseAdapterJSInfoProvider;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

/**
 * S2S Banner Adapter JSBridge implementation.
 *
 */
public class S2SBannerJSBridgeImpl extends S2SBaseJSBridgeImpl implements S2SBannerJSBridge {

    public S2SBannerJSBridgeImpl(S2SBaseAdapterJSInfoProvider parentAdapter,
                                 S2SAdapterEventCallback adapterEventCallback,
                                 Handler uiHandler, BaseConfig config, Context context,
                                 DeviceSizeProvider deviceSizeProvider) {
        super(parentAdapter, adapterEventCallback, uiHandler, config, context, deviceSizeProvider);
    }

    @JavascriptInterface
    @Override
    public int adWidth() {

        // Any width of zero or less becomes 320, so the script never gets a non-positive width;
        // 728 is returned as is.
        int width = getWidth();

        if (width <= 0) {
            width = 320;
        }

        return width;
    }

    @JavascriptInterface
    @Override
    public int adHeight() {

        int height = getHeight();

        // Any height of zero or less becomes 50; a height of 90 passes through unchanged.
        if (height <= 0) {
            height = 50;
        }

        return height;
    }

    @JavascriptInterface
    @Override
    public int screenWidth() {
        return deviceSizeProvider.getScreenWidth();

    }

    @JavascriptInterface
    @Override
    public int screenHeight() {
        return deviceSizeProvider.getScreenHeight();
    }

    @JavascriptInterface
    @Override
    public void fail() {

        // No state is kept here, so each call reports a failure again with the same message and
        // OTHER status.
        adapterEventCallback.adLoadFailed("Ad failed.", O7LoadStatus.OTHER);

    }

}
