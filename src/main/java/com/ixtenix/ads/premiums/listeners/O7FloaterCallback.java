package com.ixtenix.ads.premiums.listeners;

import android.content.Context;

import com.ixtenix.talkingfriends.ad.BaseAdManager;

import java.util.Set;

/**
 * The app's floater policy: when floaters may load and show, which ad positions are floaters, and
 * the back presses while one is open.
 */
public interface O7FloaterCallback {
    boolean canShowFloaters();

    boolean ignoreInterstitialLoadInterval();

    /**
     * Whether enough time has passed since the last interstitial fetch.
     */
    boolean hasEnoughTimePassedToFetchInterstitial(Context context);

    boolean isFloater(Set<String> positions);

    /**
     * Whether the position matches one of the given keywords.
     */
    boolean positionInKeywords(String position, Set<String> keywords);

    /**
     * Set replaces the listener; add and remove change a list of them.
     */
    void setOnBackPressedListener(BaseAdManager.OnBackPressedListener listener);

    void addOnBackPressedListener(BaseAdManager.OnBackPressedListener listener);

    void removeOnBackPressedListener(BaseAdManager.OnBackPressedListener listener);
}
