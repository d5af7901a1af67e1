/*
 * Full-page adapter that never serves an ad: fetch reports NO_FILL and show reports a show
 * failure, each logging the call only after the failure has been reported. Its params string and
 * placement id are empty.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class NoRewardedAdapter extends FullpageAdapter<NoRewardedAdapter.GridParams> {

    private static final String TAG = "NoRewardedAdapter";



    public NoRewardedAdapter(Context context, String key, O7AdType type) {
        super(context, key, type);
    }

    @Override
    public void fetch(Activity activity) {
        // The failure callback runs before the debug log, so anything it triggers happens before
        // "fetch()" is logged.
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
       getLogger().debug("fetch()");

    }

    @Override
    public void show(Activity activity) {
        // Show always fails, since no fetch ever succeeds here.
        super.onAdShowFail();
        getLogger().debug("show()");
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
