package com.ixtenix.ads.s2s.presenters.interfaces;

/**
 * The full-page adapter's queue of loaded VAST presenters and its end-card closing.
 */
public interface VASTPresenterCallback {

    /**
     * A VAST presenter calls this once it has loaded.
     */
    void storePresenter(VASTPresenter presenter);

    VASTPresenter fetchPresenter();

    void runEndCardDelayedClosingRoutine();
}
