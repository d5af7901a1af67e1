package com.ixtenix.ads.s2s.presenters.vast.interfaces;

import android.content.Context;

/**
 * The VAST screen's controls as the template and the adapter drive them.
 */
public interface VASTCommunication {

    /**
     * The controls come in enable and disable pairs; click has only an enable.
     */
    void enableMuteButton();

    void disableMuteButton();

    void enableCloseButton();

    void disableCloseButton();

    void enableReplayButton();

    void disableReplayButton();

    void enableClick();

    void close();

    void makeBlank();

    Context getContext();
}
