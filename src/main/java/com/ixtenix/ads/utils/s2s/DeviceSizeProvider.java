package com.ixtenix.ads.utils.s2s;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's size, which the S2S ads pass to their templates: in pixels, and in logical
 * pixels (LP, density independent).
 */
public class DeviceSizeProvider {

    private final Context mContext;

    public DeviceSizeProvider(Context context) {
        // The application context is kept, so holding this provider does not keep an activity
        // alive.
        mContext = context.getApplicationContext();
    }

    private DisplayMetrics metrics() {
        return mContext.getResources().getDisplayMetrics();
    }

    public float getDPI() {
        return metrics().densityDpi;
    }

    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    public int getScreenWidthLP() {
        // Pixels are divided by density and rounded: 1080 pixels at density 3.0 give 360 LP.
        return Math.round(metrics().widthPixels / metrics().density);
    }

    public int getScreenHeightLP() {
        return Math.round(metrics().heightPixels / metrics().density);
    }
}
