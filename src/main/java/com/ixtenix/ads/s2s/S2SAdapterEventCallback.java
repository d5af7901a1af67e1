package com.ixtenix.ads.s2s;

import com.ixtenix.ads.interfaces.O7LoadStatus;

/**
 * What an S2S bridge or presenter reports to its adapter.
 */
public interface S2SAdapterEventCallback {

    void adShown();

    void adShowFailed(String msg);

    void adLoadFailed(String msg, O7LoadStatus loadStatus);

    void adLoaded();

    /**
     * The MRAID presenter passes false on every dismissal, whether by button or by timer.
     */
    void adClosed(boolean fromUser);

    void adClicked();

    boolean isTimeoutCalled();
}
