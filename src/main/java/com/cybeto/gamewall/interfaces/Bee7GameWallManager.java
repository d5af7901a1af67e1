package com.cybeto.gamewall.interfaces;

import com.cybeto.sdk.common.Reward;

/**
 * The app's side of the game wall: told of rewards, availability and visibility.
 */
public interface Bee7GameWallManager {

    void onGiveReward(Reward reward);

    void onReportingId(String userId, long uniqueUserId);

    void onAvailableChange(boolean available);

    /**
     * The wall passes true for changed on every show and hide.
     */
    void onVisibleChange(boolean visible, boolean changed);

    /**
     * Asked before the wall closes; false keeps it open.
     */
    boolean onGameWallWillClose();
}
