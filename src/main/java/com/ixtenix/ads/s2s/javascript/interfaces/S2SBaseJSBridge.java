package com.ixtenix.ads.s2s.javascript.interfaces;

import android.content.Context;

/**
 * The template's bridge as the adapters and presenters use it.
 */
public interface S2SBaseJSBridge {

    void execJS(Context context, String data);

    /**
     * The presenters load the reply's HTML against this base URL.
     */
    String getBaseUrl();

    String[] getClickTrackers();

    String[] getImpressionTrackers();

    String getUserAgent();
}
