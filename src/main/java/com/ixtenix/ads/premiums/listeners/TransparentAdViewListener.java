package com.ixtenix.ads.premiums.listeners;

import android.app.Activity;

import com.ixtenix.ads.interfaces.O7LoadStatus;

import java.util.Set;

/**
 * Hears the floater's view: its ad's load, click, expansion and collapse, its coming on and off
 * the screen, and asks which positions are floaters.
 */
public interface TransparentAdViewListener {
    void onBannerLoaded();

    void onBannerFailed(O7LoadStatus loadStatus);

    void onBannerClicked();

    void onBannerExpanded();

    /**
     * Gets the activity the collapsed ad returns to.
     */
    void onBannerCollapsed(Activity activity);

    void resetBannerLoadCheck();

    /**
     * fallbackPremium marks a full-screen fallback show rather than a transparent one.
     */
    void floaterAdShown(String position, boolean fallbackPremium);

    void floaterAdHidden(boolean fallbackPremium);

    void floaterLoadFailed();

    void softPause();

    void softResume();

    boolean isFloater(Set<String> positions);

    boolean positionInKeywords(String position, Set<String> keywords);
}
