/*
 * Wraps the InMobi SDK interstitial as one provider in the interstitial rotation. fetchAd builds a
 * fresh SDK interstitial for the current activity and loads it. The SDK's listener callbacks
 * report success or failure through adLoaded and adFailed, and showAd displays the ad at most
 * once. The placement comes from the grid params when set, otherwise from a fixed default, with a
 * separate default for the 13-plus variant. A 13-plus instance disables itself at construction
 * when the over-13 age gate is not passed, and init rejects an instance that resolves no
 * placement.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.InmobiManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InmobiInterstitial extends BaseInterstitial.BaseAd<InmobiInterstitial.GridParams> implements BaseInterstitial.Ads, InMobiInterstitial.InterstitialAdListener2 {

    private Interstitial mInterstitial;
    private final String TAG = "InMobiInterstitial";
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();
    private InMobiInterstitial adView;
    /**
     * Chooses the default placement, the provider name and the age/gender targeting in fetchAd;
     * newInstance passes it on, so copies keep the same variant.
     */
    private final boolean mIs13plus;
    private final String mName;

    public InmobiInterstitial(Interstitial i, boolean is13plus) {
        // BaseAd is an inner class, so its constructor is bound to the given Interstitial as the
        // enclosing instance.
        i.super();
        mInterstitial = i;
        mIs13plus = is13plus;
        mName = is13plus ? "InMobi-13plus" : "InMobi";
        if (is13plus) {
            mInterstitial.getAdManagerCallback().getAdManager();
            // A 13-plus instance that fails the age gate is disabled here rather than rejected in
            // init, unlike the MoPub provider, which throws.
            if (!AdManager.canUseOver13AdPositions()) {
                Logger.debug(TAG, "Age gate not passed. Disabling interstitial: " + mName);
                this.disable();
            }
        }
    }

    @Override
    public void init() {
        super.init();
        // getID yields null only when the grid placement is unset and the matching AdParams
        // default is also null.
        if (getID() == null) {
            throw new MissingAdProviderIdException(this);
        }
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        // The copy shares the same Interstitial and variant, and copyGridParams carries any
        // placement override across.
        return new InmobiInterstitial(mInterstitial, mIs13plus).copyGridParams(this);
    }

    /**
     * Each call creates a new SDK interstitial and replaces adView, after InmobiManager has been
     * initialised for the current activity.
     */
    synchronized private void setup() {
        Activity activity = mInterstitial.adManagerCallback.getActivity();
        InmobiManager.initInMobi(mInterstitial.adManagerCallback.isInDebugMode(), activity);
        adView = new InMobiInterstitial(activity, getID(), this);
    }

    /**
     * Precedence: the grid placement wins, for example 123 gives 123; when it is null, a 13-plus
     * instance gets interstitialPlacement13Plus and any other gets interstitialPlacement.
     */
    private Long getID() {
        Long result;
        if (getGridParams().placement != null) {
            result = getGridParams().placement;
        } else if (mIs13plus) {
            result = AdParams.InMobi.interstitialPlacement13Plus;
        } else {
            result = AdParams.InMobi.interstitialPlacement;
        }
        return result;
    }

    @Override
    public void fetchAd() {
        // setup must run first because it creates adView. Age and gender are applied between
        // creating the SDK object and calling load.
        setup();
        InmobiManager.setInMobiAgeAndGenderMaybe(mIs13plus, getAdManager());
        adView.load();
    }

    @Override
    public boolean showAd() {
        Logger.debug(TAG, "showAd()");
        // Three guards run in order: the base-class loaded flag, SDK readiness, then the
        // single-show counter.
        if (!this.wasAdLoaded) {
            Logger.debug(TAG, "InMobiInterstitial showAd() adWasNotLoaded. Returning");
            return false;
        }
        if (!adView.isReady()) {
            Logger.error(TAG, "showAd: InMobiInterstitial SDK says we have no ad to show");
            return false;
        }
        // Post-increment: the first call sees 0, bumps the counter to 1 and shows. A second call
        // sees 1 and is refused, logging 1. The counter also grows on each refusal.
        if (adShown++ > 0) {
            Logger.debug(TAG, "InMobiInterstitial showAd() adShown count is bigger than 0 returning: " + (adShown - 1));
            return false;
        }
        Logger.debug(TAG, "InMobi ShowAd");
        mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "inmobi");
        getAdManager().checkIfInterstitialWillBeShown(getName());
        adView.show();
        return true;
    }

    @Override
    public boolean haveAd() {
        // Ready only when the SDK reports an ad and this instance has not yet used its one show.
        if (!adView.isReady()) {
            return false;
        }
        return adShown <= 0;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void onAdReceived(InMobiInterstitial inMobiInterstitial) {

    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdLoadSucceeded");
        adLoaded();
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
        Logger.debug(TAG, "onAdLoadFailed, err = " + inMobiAdRequestStatus.getStatusCode());
        // NO_FILL is reported as failure code 1; every other status is reported as 3.
        adFailed(inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL ? 1 : 3);
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDisplayed");
    }

    @Override
    public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDismissed");
        logClosedEvent();
    }

    @Override
    public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdInteraction");
        logClickedEvent();
    }

    @Override
    public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdRewardActionCompleted");
    }

    @Override
    public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDisplayFailed");
    }

    @Override
    public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdWillDisplay");
    }

    @Override
    public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onUserLeftApplication");
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * Grid-supplied InMobi placement, a numeric ID that overrides the built-in defaults when
     * non-null; getParams renders it as "placement=null" when unset.
     */
    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public Long placement;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}
