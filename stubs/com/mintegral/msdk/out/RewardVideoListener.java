package com.mintegral.msdk.out;

/**
 * Stand-in for the Mintegral SDK's reward video listener (not the real SDK).
 */
public interface RewardVideoListener {
    void onVideoLoadSuccess(String unitId);

    void onVideoLoadFail(String message);

    void onAdShow();

    void onAdClose(boolean rewarded, String rewardName, float rewardAmount);

    void onShowFail(String message);

    void onVideoAdClicked(String unitId);
}
