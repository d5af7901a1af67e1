/*
 * Banner adapter that never serves an ad: each fetch reports NO_FILL at once, getView returns
 * null, and both its params string and placement id are empty.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class NoBannerBannerAdapter extends BannerAdapter<NoBannerBannerAdapter.GridParams> {

    private static final String TAG = "NoBannerBannerAdapter";


    public NoBannerBannerAdapter(Context context, String key, O7AdType type) {
        super(context, key, type);

    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public void fetch(Activity activity) {
        // The failure is reported synchronously, before fetch returns, and no network request is
        // made.
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    protected GridParams newGridParams() {
        // Returns an anonymous subclass that adds nothing to GridParams.
        return new GridParams(){};
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {


        @Override
        protected String getParams() {
            return "";
        }


    }

    @Override
    public String getPlacementId() {
        return "";
    }
}
