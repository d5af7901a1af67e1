/*
 * MoPub floater adapter whose only MoPub-specific behavior is the placement it reports, read from
 * grid params shaped like the banner's.
 */
package com.ixtenix.ads.adapters;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class MoPubFloaterAdapter extends FloaterAdapter<MoPubFloaterAdapter.GridParams> {

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        public GridParams() {
        }

        public GridParams(String placement) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }


    public MoPubFloaterAdapter(Context context, String id, O7AdType adType) {
        super(context, id, adType);
    }

    @Override
    public String getPlacementId() {
        // Test mode returns a fixed built-in unit id instead of the configured placement.
        return isTestMode() ? "agltb3B1Yi1pbmNyDQsSBFNpdGUYqZjNFgw" : getGridParams().placement;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

}
