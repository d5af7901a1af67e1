package com.ixtenix.ads.selectors;

/**
 * An adapter's one load outcome for a fetch.
 */
public interface AdSelectorCallback {

    /**
     * An adapter reports one of these two for each fetch.
     */
    void adLoadSuccess(String adType);

    void adLoadFailed(String adType);
}
