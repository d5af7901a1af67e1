package com.ixtenix.ads.interfaces;

/**
 * The ad type and the adapter that an ad event is about.
 */
public class O7AdInfo {

    private final O7AdType mAdType;
    /**
     * Kept by reference: callers see the live adapter, not a snapshot.
     */
    private final Adapter mAdapter;

    public O7AdInfo(O7AdType adType, Adapter adapter) {
        mAdType = adType;
        mAdapter = adapter;
    }

    public O7AdType getAdType() {
        return mAdType;
    }

    public Adapter getAdapter() {
        return mAdapter;
    }
}
