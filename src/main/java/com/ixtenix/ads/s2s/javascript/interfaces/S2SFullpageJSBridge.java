package com.ixtenix.ads.s2s.javascript.interfaces;

import com.ixtenix.ads.s2s.presenters.interfaces.VASTPresenter;

/**
 * The full-page template's bridge: end-card trackers, the VAST presenter it talks to, and
 * JavaScript run in the template.
 */
public interface S2SFullpageJSBridge extends S2SBaseJSBridge {

    /**
     * The VAST presenter sets this to true once its reply has loaded.
     */
    void isVast(boolean isVast);

    String[] getEndcardClickTrackers();

    String[] getEndcardImpressionTrackers();

    void exec(String javascript);

    /**
     * The VAST presenter sets itself here when it shows.
     */
    void setCurrentVASTPresenter(VASTPresenter presenter);
}
