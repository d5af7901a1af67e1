package com.cybeto.gamewall.interfaces;

import com.cybeto.sdk.publisher.appoffer.AppOffer;

/**
 * An app inside the game (a minigame) that the wall lists beside the offers.
 */
public interface Bee7InnerApp extends AppOffer {

    /**
     * Whether a reward is bound to this app.
     */
    boolean isReward();
}
