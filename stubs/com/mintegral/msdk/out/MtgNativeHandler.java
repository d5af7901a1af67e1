/*
 * Load contacts no server, unlike the Mintegral SDK; the fill callback always passes one Campaign
 * of this unit with a fixed template type of 2.
 */
package com.mintegral.msdk.out;

import android.content.Context;
import android.view.View;

import com.mintegral.msdk.MIntegralSDK;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Mintegral SDK's native ad handler (not the real SDK): loads one campaign of
 * its unit on the main looper; a tap on a registered view is the campaign's click.
 */
public class MtgNativeHandler {

    private final String mUnitId;
    private NativeListener.NativeAdListener mListener;

    public MtgNativeHandler(Map<String, Object> properties, Context context) {
        mUnitId = (String) properties.get("unit_id");
    }

    public static Map<String, Object> getNativeProperties(String unitId) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public void addTemplate(NativeListener.Template template) {
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        mListener = listener;
    }

    public void load() {
        MIntegralSDK.answerLoad(new Runnable() {
            @Override
            public void run() {
                mListener.onAdLoaded(Collections.singletonList(new Campaign(mUnitId)), 2);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onAdLoadError("no fill");
            }
        });
    }

    public void registerView(View view, final Campaign campaign) {
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onAdClick(campaign);
                }
            });
        }
    }
}
