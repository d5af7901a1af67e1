package com.ixtenix.ads.s2s.javascript.interfaces;

/**
 * What the full-page bridge asks of its adapter beyond the base bridge.
 */
public interface S2SFullpageAdapterJSInfoProvider extends S2SBaseAdapterJSInfoProvider {

    void setCloseUponCompletion(boolean closeUponCompletion);

    void setClickUrl(String clickUrl);

    /**
     * Seconds to wait before the close button appears.
     */
    void setCloseButtonDelayedSeconds(int closeButtonDelayedSeconds);

    void showEndCard(String content);
}
