package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.premiums.listeners.O7FloaterCallback;

/**
 * The older ad manager's base: its providers' grid params, the back-press listener and the
 * callback through which the app serves the ads.
 */
public abstract class BaseAdManager {

    /** How long a provider waits for its ad, in milliseconds. */
    public static final long AD_REFRESH_TIMEOUT = BaseConfig.AD_REFRESH_TIMEOUT;

    /** A provider's settings from the grid (the newer adapters' params). */
    public abstract static class GridParams extends BaseAdapter.GridParams {
    }

    /** The ad server's answer, as the providers' ordering reads it. */
    public static class JSONResponse {
        /**
         * Built eagerly, so ad and ad.u are never null on a newly made response.
         */
        public Ad ad = new Ad();

        public static class Ad {
            public boolean UCB_personalizedWaterfallActive;
            public U u = new U();
        }

        /** The confidence bound settings. */
        public static class U {
            public float averageConfidenceBoundResetFactor;
            public float priorPowerCa;
            public float priorCa;
            public double z;
            public int noResetIterations;
            public double root;
        }
    }

    public interface OnBackPressedListener {
        /** True when the press is consumed. */
        boolean onBackPressed();
    }

    /** The app as the ads see it; the floater's policy is its part. */
    public interface AdManagerCallback extends O7FloaterCallback {
        Activity getActivity();

        AdManager getAdManager();

        SharedPreferences getPreferences();

        boolean isInDebugMode();

        boolean canShowPremium();

        void premiumShown();

        /**
         * Each event carries one name/value pair: the full-page ads send "adProvider" with their
         * name, the clips their provider id with the reward.
         */
        void logEvent(String eventId, String paramName, String paramValue);

        void incMenuDisabled();

        void decMenuDisabled();

        void stopDrawing();

        void startDrawing();

        void setupBackground(boolean show);

        void softPause();

        void softResume();

        void forceGridCheck();
    }

    /** Ads for users over 13 (and their positions) need the age gate passed. */
    public static boolean canUseOver13AdPositions() {
        // Not cached here, so each call asks O7Ads again and a gate passed later counts at once.
        return O7Ads.isAgeGatePassed();
    }
}
