package com.ixtenix.ads.adapters;

/**
 * The ad network behind an adapter, under the name that the grid's consent list uses.
 */
public enum AdNetworkName {
    NONE,
    S2S,
    ADMOB,
    MOPUB,
    SMAATO
}
