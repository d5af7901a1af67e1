package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * Base of the banner adapters: a loaded banner is a view that the manager puts in the banner's
 * place; it counts as shown once it is there.
 */
public abstract class BannerAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    public BannerAdapter(Context context, String gridName, O7AdType adType) {
        super(context, gridName, adType);
    }

    /**
     * @return the loaded banner's view, or null when there is none
     */
    public abstract View getView();

    @Override
    public void show(Activity activity) {
        // Does no view work: the call itself marks the banner shown, so it belongs after the view
        // is placed.
        onAdShowSuccess();
    }

    protected boolean isTablet() {
        // Masks out the size bits; LARGE and XLARGE count as tablets, while SMALL, NORMAL and
        // UNDEFINED do not.
        int screenSize = getApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the banner's width in dp: 320 on phones, 728 on tablets
     */
    public int getWidth() {
        return isTablet() ? 728 : 320;
    }

    /**
     * @return the banner's height in dp: 50 on phones, 90 on tablets
     */
    public int getHeight() {
        return isTablet() ? 90 : 50;
    }
}
