package com.ixtenix.ads.s2s.javascript.interfaces;

/**
 * The banner template's bridge.
 */
public interface S2SBannerJSBridge extends S2SBaseJSBridge {
}
