/*
 * Adapts the WelreNex SDK interstitial manager to the interstitial rotation. init creates the
 * manager and attaches it to the current activity, and onResume and onPause re-attach and detach
 * it. fetchAd asks it to load, and showAd shows once per instance. Load success and failure are
 * passed to the base class, and dismissal is logged. The placement defaults from AdParams, and
 * test mode swaps in a test ID.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexInterstitialAdManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

/**
 * WelreNex adapter; the SDK manager and listener are static, so all instances share one manager and
 * callbacks go to the most recently constructed instance.
 */
public class WelrenexInterstitial extends BaseInterstitial.BaseAd<WelrenexInterstitial.GridParams> implements AdEventsListener {
    private final static String TAG = "WelrenexInterstitial";

    private final Interstitial mInterstitial;

    private static WelreNexInterstitialAdManager mWelrenexInterstitial;

    /**
     * Set in the constructor, so each newInstance call redirects every later SDK callback to the
     * newest instance.
     */
    private static AdEventsListener mWelrenexListener;

    public WelrenexInterstitial(Interstitial mInterstitial) {
        mInterstitial.super();
        this.mInterstitial = mInterstitial;
        mWelrenexListener = this;
    }


    @Override
    synchronized public void init() {
        // The ID check runs before the early return, so every instance's placement is validated
        // even when the manager already exists, and it checks the grid placement even in test
        // mode.
        if (getId(false) == null) {
            throw new MissingAdProviderIdException(this);
        }

        // Once the manager exists, later init calls return here, so super.init() runs only for the
        // instance that created it.
        if (mWelrenexInterstitial != null) {
            return;
        }

        super.init();
        Logger.debug(TAG, "init");

        // Callbacks are forwarded through mWelrenexListener rather than bound to this instance,
        // since the manager outlives the instance that created it.
        mWelrenexInterstitial = new WelreNexInterstitialAdManager(getActivity().getApplicationContext(), getId(mInterstitial.isTestMode()), new AdEventsListener() {
            @Override
            public void adLoaded() {
                mWelrenexListener.adLoaded();
            }

            @Override
            public void adImpression() {
                mWelrenexListener.adImpression();
            }

            @Override
            public void adFailedToLoad() {
                mWelrenexListener.adFailedToLoad();
            }

            @Override
            public void videoStarted() {
                mWelrenexListener.videoStarted();
            }

            @Override
            public void videoCompleted(boolean b) {
                mWelrenexListener.videoCompleted(b);
            }

            @Override
            public void adDismissed() {
                mWelrenexListener.adDismissed();
            }
        });

        // Attached immediately after creation; afterwards onResume and onPause keep the attachment
        // in step with the activity.
        mWelrenexInterstitial.onAttached(getActivity());
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
        // Guards lifecycle calls that arrive while no manager has been created yet.
        if (mWelrenexInterstitial != null) {
            mWelrenexInterstitial.onAttached(getActivity());
        }
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
        if (mWelrenexInterstitial != null) {
            mWelrenexInterstitial.onDetached();
        }
    }

    @Override
    public void fetchAd() {
        Logger.debug(TAG, "fetchAd");
        // Requires init to have created the static manager first.
        mWelrenexInterstitial.loadInterstitial();
    }

    @Override
    public boolean showAd() {
        Logger.debug(TAG, "showAd()");
        if (!mInterstitial.haveAd()) {
            Logger.error(TAG, "showAd: WelrenexInterstitial SDK says we have no ad to show");
            return false;
        }
        // Post-increment: the first call sees 0 and shows, while any later call on the same
        // instance is refused.
        if (adShown++ > 0) {
            Logger.error(TAG, "showAd: adShown variable is bigger than 0, Returning false. ShowAd Value: " + (adShown - 1));
            return false;
        }
        getAdManager().checkIfInterstitialWillBeShown(getName());
        mWelrenexInterstitial.showInterstitial();
        mInterstitial.getAdManagerCallback().logEvent("FullPageAdShown", "adProvider", "welrenex");

        return true;
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new WelrenexInterstitial(mInterstitial).copyGridParams(this);
    }

    @Override
    public boolean haveAd() {
        // Depends only on the base-class loaded flag, with no SDK readiness or show-count check.
        return wasAdLoaded;
    }

    private String getId(boolean isTestMode) {
        // Test mode always uses the fixed test ID; otherwise the grid placement is used,
        // defaulting to AdParams.WelreNex.interstitialID.
        if (isTestMode) {
            return AdParams.WelreNex.testInterstitialID;
        } else {
            return getGridParams().placement;
        }
    }

    @Override
    public void adImpression() {
        Logger.debug(TAG, "adImpression");
    }

    @Override
    public void adFailedToLoad() {
        Logger.debug(TAG, "adFailedToLoad");
        // Every WelreNex load failure is reported as code 1.
        adFailed(1);
    }

    @Override
    public void videoStarted() {
        Logger.debug(TAG, "");
    }

    @Override
    public void videoCompleted(boolean b) {
        Logger.debug(TAG, "videoCompleted() success: " + b);
    }

    @Override
    public void adLoaded() {
        Logger.debug(TAG, "adLoaded, ");
        // This one method serves both the SDK's adLoaded event and the base class's adLoaded,
        // which the super call reaches.
        super.adLoaded();
    }

    @Override
    public void adDismissed() {
        Logger.debug(TAG, "adDismissed");
        logClosedEvent();
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        /**
         * Pre-filled with the built-in ID, so a grid that sets no placement still passes the null
         * check in init.
         */
        public String placement = AdParams.WelreNex.interstitialID;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}
