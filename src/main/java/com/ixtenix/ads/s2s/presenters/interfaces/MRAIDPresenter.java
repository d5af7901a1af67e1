package com.ixtenix.ads.s2s.presenters.interfaces;

import android.view.View;

/**
 * Shows an MRAID reply in a WebView: as a banner's view or full screen.
 */
public interface MRAIDPresenter extends BasePresenter {

    /**
     * The ad's view, which banners place in their layout.
     */
    View getView();

    void runDelayedEndCardClosingRoutine();
}
