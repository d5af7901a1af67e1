package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * A floater unit in the floater's waterfall. The floater's view (TransparentAdView) loads and
 * shows the ad; the adapter stands for the unit in the waterfall and in its events.
 */
public class FloaterAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    private long mLoadStartedTime;

    public FloaterAdapter(Context context, String id, O7AdType adType) {
        super(context, id, adType);
    }

    public void setLoadStartedTime(long loadStartedTime) {
        mLoadStartedTime = loadStartedTime;
    }

    @Override
    public long getLoadTimeMs() {
        // Milliseconds since setLoadStartedTime. If that was never called, the start is 0 and the
        // result is the time since the epoch.
        return System.currentTimeMillis() - mLoadStartedTime;
    }

    /** The run of the waterfall this unit loads in, from 0; nothing reads it. */
    public void markPositionInWaterfall(int positionInWaterfall) {
    }

    @Override
    public void fetch(Activity activity) {
    }

    @Override
    public void show(Activity activity) {
    }

    /** The floater's view names the unit; a network's floater adapter takes it from the grid. */
    @Override
    public String getPlacementId() {
        return null;
    }

    @Override
    protected T newGridParams() {
        // Returns null, so this base has no grid params of its own.
        return null;
    }
}
