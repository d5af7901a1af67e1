package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;

import java.util.Map;

/**
 * Base of the native ad adapters: a loaded ad is shown by filling the caller's views, given under
 * the keys NativeAdsIconView, NativeAdsMediaView, NativeAdsTitleLabel, NativeAdsCtaButton and
 * NativeAdsDescriptionLabel.
 */
public abstract class NativeAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    /**
     * Subclasses fill the views passed to showNativeAd, found under the keys in the class comment.
     */
    public NativeAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    /**
     * @return false when there is no loaded ad or it lacks a required asset
     */
    public abstract boolean showNativeAd(Activity activity, Map<String, View> adViews);

    /** Releases the shown ad. */
    public abstract void closeNativeAd();
}
