/*
 * Full-page adapter that never serves an ad: fetch reports NO_FILL and show reports a show
 * failure, each after logging the call. Its params string and placement id are both empty.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class NoNonRewardedAdapter extends FullpageAdapter<NoNonRewardedAdapter.GridParams>{

    private static final String TAG = "NoNonRewardedAdapter";



    public NoNonRewardedAdapter(Context context, String key, O7AdType type) {
        super(context, key, type);
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        // Show always fails, since no fetch ever succeeds for this adapter.
        super.onAdShowFail();
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        // The failure is reported synchronously inside fetch, so callers hear NO_FILL before fetch
        // returns.
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {


        public GridParams() {

        }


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
