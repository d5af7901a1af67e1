package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

/**
 * The older full-page ads: the app's callback, and the networks' ads that load and show through it.
 */
public abstract class BaseInterstitial {

    /**
     * Also the BaseAd ads' way to the app, as they are inner classes of this interstitial.
     */
    protected final BaseAdManager.AdManagerCallback adManagerCallback;

    protected BaseInterstitial(BaseAdManager.AdManagerCallback adManagerCallback) {
        this.adManagerCallback = adManagerCallback;
    }

    public BaseAdManager.AdManagerCallback getAdManagerCallback() {
        return adManagerCallback;
    }

    /** True when one of the ads has loaded and can show. */
    public abstract boolean haveAd();

    public boolean isTestMode() {
        return adManagerCallback.getAdManager().runAdsInTestMode();
    }

    /** A network's full-page ad. */
    public interface Ads {
        void init();

        void fetchAd();

        boolean showAd();

        boolean haveAd();

        Ads newInstance();

        String getName();

        void onResume();

        void onPause();
    }

    /** An ad's state: loaded, shown (how often), disabled, and its grid params. */
    public abstract class BaseAd<T extends BaseAdManager.GridParams> implements Ads {

        protected boolean wasAdLoaded;
        protected int adShown;
        private boolean disabled;
        private T gridParams;

        @Override
        public void init() {
            // Only the load and show state resets; the grid params and the disabled flag are kept.
            wasAdLoaded = false;
            adShown = 0;
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public String getName() {
            // The simple class name, so every instance of one network gives the same name; it is
            // the name in the logged events.
            return getClass().getSimpleName();
        }

        protected void disable() {
            disabled = true;
        }

        protected boolean isInTestMode() {
            return isTestMode();
        }

        protected Activity getActivity() {
            return adManagerCallback.getActivity();
        }

        protected AdManager getAdManager() {
            return adManagerCallback.getAdManager();
        }

        public void adLoaded() {
            wasAdLoaded = true;
        }

        /** The load failed: 1 no fill, other codes an error. */
        protected void adFailed(int reason) {
            // Cleared first, so a failed reload leaves the ad reported as not loaded.
            wasAdLoaded = false;
            adManagerCallback.logEvent("FullPageAdFailed", "adProvider", getName() + (reason == 1 ? " no-fill" : " error"));
        }

        protected void logClosedEvent() {
            adManagerCallback.logEvent("FullPageAdClosed", "adProvider", getName());
        }

        protected void logClickedEvent() {
            adManagerCallback.logEvent("FullPageAdClicked", "adProvider", getName());
        }

        protected abstract T newGridParams();

        public T getGridParams() {
            // Made by the subclass on first use and then kept for later calls.
            if (gridParams == null) {
                gridParams = newGridParams();
            }
            return gridParams;
        }

        /** This ad with the other's grid params, for a fresh instance of the same network. */
        public BaseAd<T> copyGridParams(BaseAd<T> other) {
            // Shares, not copies: both ads then hold the same params object, and other's params
            // are created if it had none yet.
            gridParams = other.getGridParams();
            return this;
        }
    }
}
