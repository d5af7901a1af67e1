package com.ixtenix.ads.s2s.presenters.interfaces;

import com.ixtenix.ads.s2s.presenters.vast.interfaces.VASTCommunication;

/**
 * Shows a VAST reply in O7VASTAdActivity.
 */
public interface VASTPresenter extends BasePresenter {

    VASTCommunication getVASTCommunicationInterface();

    /**
     * Unregisters from Communication, so the screen can no longer reach it.
     */
    void cleanUp();
}
