package com.ixtenix.ads.s2s.presenters.vast.interfaces;

import o7.org.nexage.sourcekit.vast.model.VASTModel;

/**
 * The VAST presenter's side, which the VAST screen reaches through Communication.
 */
public interface MainCommunication {

    void execJS(String javascript);

    VASTModel getVastModel();

    String getMediaUrl();

    boolean closeUponCompletion();

    String getClickUrl();

    int getFingerprint();

    boolean getUseExtendedBarcode();

    boolean isRewarded();

    /**
     * Valid only when getUseExtendedBarcode is true.
     */
    int getPayload();

    long getTimestamp();

    /**
     * Passed on to the adapter's end-card closing.
     */
    void runEndCardDelayedClosingRoutine();
}
