package com.ixtenix.ads.nativeads;

/**
 * The game's side of the inline banner: it gets each fetched game ad to draw.
 */
public interface GameAdCallback {

    /**
     * Called with each fetched game ad, for the game to draw.
     */
    void forwardAdsInfo(GameAdsInfo gameAdsInfo);
}
