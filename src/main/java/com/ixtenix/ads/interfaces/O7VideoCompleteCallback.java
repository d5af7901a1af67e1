package com.ixtenix.ads.interfaces;

import com.ixtenix.ads.adapters.BaseAdapter;

/**
 * Told when a rewarded video has been watched to its reward.
 */
public abstract class O7VideoCompleteCallback {

    /**
     * One callback for the whole process.
     */
    private static O7VideoCompleteCallback sVideoCompleteCallback;

    /**
     * May return null; check before calling onVideoCompleted.
     */
    public static O7VideoCompleteCallback getVideoCompleteCallback() {
        return sVideoCompleteCallback;
    }

    public abstract void onVideoCompleted(BaseAdapter adapter);
}
