package com.ixtenix.ads.utils.s2s;

import android.content.Context;

/**
 * The screen's size, which the S2S ads pass to their templates.
 */
public class DeviceSizeProvider {

    private final Context mContext;

    public DeviceSizeProvider(Context context) {
        mContext = context.getApplicationContext();
    }
}
