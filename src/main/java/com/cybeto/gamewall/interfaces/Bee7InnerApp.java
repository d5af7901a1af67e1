package com.cybeto.gamewall.interfaces;

import android.content.Context;

import com.cybeto.sdk.publisher.appoffer.AppOffer;

/**
 * An app inside the game (a minigame) that the wall lists beside the offers. It may be a vault
 * (opened with keys, then counting down) or carry a reward (free when active, else cooling down).
 */
public interface Bee7InnerApp extends AppOffer {

    /**
     * Whether a reward is bound to this app.
     */
    boolean isReward();

    boolean isVault();

    boolean isOpened();

    /**
     * Keys held toward requiredKeys(). The base implementation returns 0 for both.
     */
    int currentKeys();

    int requiredKeys();

    /**
     * The reward's amount.
     */
    int getAmount();

    /**
     * Whether the reward can be collected now.
     */
    boolean isActive();

    /**
     * Seconds left of the countdown that started at {@link #getTimeStamp()} (ms).
     */
    int getRemainingTime();

    long getTimeStamp();

    /**
     * The cooldown length, in milliseconds as the parameter name gives.
     */
    void setCoolDownT(long millis);

    void checkAndSetActive(Context context);

    void setRewardCollected(Context context);
}
