package com.ixtenix.o7sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The app as the older ad providers and the floater see it: the start sets it as the ads' callback
 * (AdManager.setAdManagerCallback) and as the floater's callback; it is also the AdManager that the
 * callback hands on. Where the code gives no rule, a member takes the plainest answer its callers
 * accept: every policy check passes (the floater's own timespan and the debug menu's
 * "disablePremium" still apply), and the game, which draws and pauses itself in Unity, needs no
 * drawing, menu or pause calls.
 */
public class O7AdManager extends AdManager implements AdManager.AdManagerCallback {
    private final Activity activity;
    private OnBackPressedListener onBackPressedListener;
    /**
     * Asked after the single listener, in the order they were added.
     */
    private final List<OnBackPressedListener> onBackPressedListeners = new ArrayList<OnBackPressedListener>();

    public O7AdManager(Activity activity) {
        this.activity = activity;
    }

    /** The main activity's back press: true when an open ad consumed it. */
    boolean onBackPressed() {
        // The single listener from setOnBackPressedListener is asked first; a true answer stops
        // the search.
        if (onBackPressedListener != null && onBackPressedListener.onBackPressed()) {
            return true;
        }
        // Iterates a copy, so a listener may remove itself in its own callback without a
        // ConcurrentModificationException.
        for (OnBackPressedListener listener : new ArrayList<OnBackPressedListener>(onBackPressedListeners)) {
            if (listener.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public AdManager getAdManager() {
        return this;
    }

    /** The default preferences, where the ads debug menu keeps "disablePremium" and "disableHardCodedAdIds". */
    @Override
    public SharedPreferences getPreferences() {
        // The same default preferences file that Util.getAppSharedPreferences returns.
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public boolean isInDebugMode() {
        return O7Ads.isDebugMode();
    }

    @Override
    public boolean runAdsInTestMode() {
        return O7Ads.isTestMode();
    }

    @Override
    public int getAgeGateYearOfBirth() {
        return FunNetworks.getAgeGateYearOfBirth(activity);
    }

    /** The debug menu's "Refresh GRID". */
    @Override
    public void forceGridCheck() {
        // O7SDK.init must have run; the grid manager is null before it.
        O7SDK.getGridManager().gridCheck();
    }

    /** The code names no group for these events: they go under "ads". */
    @Override
    public void logEvent(String eventId, String paramName, String paramValue) {
        new EventTracker(activity).logEvent(eventId, "ads", paramName, paramValue);
    }

    @Override
    public void logEvent(String eventId, String group, String... params) {
        new EventTracker(activity).logEvent(eventId, group, params);
    }

    @Override
    public void logEvent(String eventId, String group, boolean userBehaviour, String... params) {
        // userBehaviour is dropped; the event is logged as in the overload above.
        new EventTracker(activity).logEvent(eventId, group, params);
    }

    /** Every o7_ad_pos position counts as a floater one: the code names no other kind. */
    @Override
    public boolean isFloater(Set<String> positions) {
        return true;
    }

    @Override
    public boolean positionInKeywords(String position, Set<String> keywords) {
        // A null keywords set throws; the position must match exactly, case included.
        return keywords.contains(position);
    }

    @Override
    public void setOnBackPressedListener(OnBackPressedListener listener) {
        // Replaces any earlier single listener; null clears it.
        onBackPressedListener = listener;
    }

    @Override
    public void addOnBackPressedListener(OnBackPressedListener listener) {
        // A listener added twice is asked twice, and one remove takes out only one copy.
        onBackPressedListeners.add(listener);
    }

    @Override
    public void removeOnBackPressedListener(OnBackPressedListener listener) {
        onBackPressedListeners.remove(listener);
    }

    @Override
    public boolean canShowFloaters() {
        return true;
    }

    @Override
    public boolean canShowPremium() {
        return true;
    }

    @Override
    public boolean canShowFullPageAd() {
        return true;
    }

    @Override
    public boolean ignoreInterstitialLoadInterval() {
        // The one policy answer that is false: the load interval applies, while
        // hasEnoughTimePassedToFetchInterstitial always answers true.
        return false;
    }

    @Override
    public boolean hasEnoughTimePassedToFetchInterstitial(Context context) {
        return true;
    }

    /** The banner's refresh count and size in layout pixels are not kept by this app. */
    @Override
    public int getNCycle() {
        return 0;
    }

    @Override
    public int getAdWidthLP() {
        return 0;
    }

    @Override
    public int getAdHeightLP() {
        return 0;
    }

    @Override
    public void premiumShown() {
    }

    @Override
    public void incMenuDisabled() {
    }

    @Override
    public void decMenuDisabled() {
    }

    @Override
    public void stopDrawing() {
    }

    @Override
    public void startDrawing() {
    }

    @Override
    public void setupBackground(boolean show) {
    }

    @Override
    public void softPause() {
    }

    @Override
    public void softResume() {
    }

    @Override
    public void bannerExpanded() {
    }

    @Override
    public void bannerCollapsed() {
    }
}
