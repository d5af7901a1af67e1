package com.ixtenix.ads.interfaces;

import com.ixtenix.ads.nativeads.GameAdCallback;

/**
 * The inline banner: a game ad that the game draws itself from the fetched ad's info, reporting
 * back what it does with it; each call names the game's placeholder (pop-up) id.
 */
public interface O7InlineBanner extends O7Ad {

    /**
     * The game's side of the ad; the getter returns whatever was last set here.
     */
    void setGameAdCallback(GameAdCallback callback);

    GameAdCallback getGameAdCallback();

    void startFetchInlineBanner(String popUpId);

    void inlineBannerShow(String popUpId);

    void inlineBannerShowFailed(String popUpId, String advertiser);

    void inlineBannerClicked(String popUpId);

    void inlineBannerClosed(String popUpId);

    void inlineBannerDisappeared(String popUpId);
}
