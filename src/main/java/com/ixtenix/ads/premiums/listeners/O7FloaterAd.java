/*
 * Declares the floater ad's lifecycle (load, show at a position, hide) and the setters that wire
 * in its shown, hidden and load-failed callbacks, floater listener, app policy, soft callbacks and
 * preferences.
 */
package com.ixtenix.ads.premiums.listeners;

import android.content.SharedPreferences;

import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.premium.Premium;
import com.ixtenix.talkingfriends.ad.premium.PremiumHiddenCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumLoadFailedCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumShownCallback;

/**
 * The floater ad: a transparent ad over the game at a position the game names, or a full-screen
 * one in a dialog.
 */
public interface O7FloaterAd {
    void loadAd(Premium.AdLoadedListener adLoadedListener);

    boolean showAd(String position);

    /**
     * Overload of the show that also takes a Premium.Listener.
     */
    boolean showAd(String position, Premium.Listener listener);

    void hideAd(boolean keepTransparent);

    void setAdShownCallback(PremiumShownCallback callback);

    void setAdHiddenCallback(PremiumHiddenCallback callback);

    void setLoadFailedCallback(PremiumLoadFailedCallback callback);

    void setFloaterListener(AdInterfaces.FloaterListener listener);

    /**
     * The O7FloaterCallback set here holds the policy checks that interface declares: whether
     * floaters may show, the load interval, floater positions and back presses.
     */
    void setFloaterCallback(O7FloaterCallback callback);

    void setSoftCallback(O7SoftCallbacks softCallback);

    void setAppSharedPreferences(SharedPreferences prefs);
}
