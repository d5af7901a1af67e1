/*
 * Default answers for an inner app that is neither a reward nor a vault: every flag is false,
 * every count, amount, remaining time and timestamp is zero, and the cooldown, activation and
 * collection calls do nothing. A subclass overrides only what its own kind of app needs.
 */
package com.cybeto.gamewall;

import android.content.Context;

import com.cybeto.gamewall.interfaces.Bee7InnerApp;

/**
 * Base of the game's inner apps that the wall lists: neither a vault nor a reward; the game's
 * minigames extend it.
 */
public abstract class Bee7InnerAppImpl implements Bee7InnerApp {

    @Override
    public boolean isReward() {
        return false;
    }

    @Override
    public boolean isVault() {
        return false;
    }

    @Override
    public boolean isOpened() {
        return false;
    }

    @Override
    public int currentKeys() {
        return 0;
    }

    @Override
    public int requiredKeys() {
        return 0;
    }

    @Override
    public int getAmount() {
        return 0;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Zero seconds left with a zero timestamp, so no countdown is running.
     */
    @Override
    public int getRemainingTime() {
        return 0;
    }

    @Override
    public long getTimeStamp() {
        return 0;
    }

    @Override
    public void setCoolDownT(long millis) {
    }

    @Override
    public void checkAndSetActive(Context context) {
    }

    @Override
    public void setRewardCollected(Context context) {
    }
}
