/*
 * Wraps the MoPub SDK interstitial as one interstitial provider in five flavours given by
 * MopubType, which pick the default ad unit ID, the provider-name suffix and whether the 13-plus
 * age gate applies. fetchAd gathers ad info and keywords on a background thread, then on the UI
 * thread checks the gate, creates the SDK object once in setup and loads it. SDK callbacks feed
 * adLoaded, adFailed and the click and close logging. setup hands its SDK object to the provider
 * registered under the matching name. newInstance destroys the current SDK object before building
 * the replacement.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.MoPubAdProvider;
import com.ixtenix.ads.utils.O7AdInfo;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MopubInterstitial extends BaseInterstitial.BaseAd<MopubInterstitial.GridParams> implements BaseInterstitial.Ads, MoPubInterstitial.InterstitialAdListener {

    private final static String TAG = "MopubInterstitial";
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();
    private MoPubInterstitial mMopub;
    /**
     * Static, so it is filled at most once for all instances by newInstance. It stays null after a
     * read failure, so a later newInstance tries again.
     */
    private static String mInstalledApps;
    private O7AdInfo mAdInfo;

    public static enum MopubType {
        /**
         * Only TWITTER and TWITTER_VIDEO are 13-plus; the no-argument constructor gives the others
         * false.
         */
        FIRST, VIDEO, NORMAL, TWITTER(true), TWITTER_VIDEO(true);
        private final boolean is13plus;

        MopubType() {
            this(false);
        }

        MopubType(boolean is13plus) {
            this.is13plus = is13plus;
        }
    }

    /**
     * volatile because fetchAd reads it on both a background thread and the UI thread.
     */
    private volatile MopubType mType = MopubType.NORMAL;
    private Interstitial mInterstitial;

    public MopubInterstitial(Interstitial i, MopubType type) {
        i.super();
        mInterstitial = i;
        mType = type;
    }

    @Override
    public void init() {
        super.init();
        // getId(false) checks the real ad unit ID, since test mode ignores the grid placement. A
        // 13-plus type that fails the age gate is rejected by an exception here.
        if (getId(false) == null) {
            throw new MissingAdProviderIdException(this);
        }

        if (mType.is13plus) {
            mInterstitial.getAdManagerCallback().getAdManager();
            if (!AdManager.canUseOver13AdPositions()) {
                throw new AgeGateNotPassedException(this);
            }
        }
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        // Releases this instance's SDK object before the replacement is built; setup may also have
        // handed the same object to the registered provider.
        if (mMopub != null) {
            mMopub.destroy();
        }

        // An IOException is swallowed and leaves the field null.
        if (mInstalledApps == null) {
            try {
                String igd = Util.retrieveData(mInterstitial.adManagerCallback.getActivity(), "gridData");
                mInstalledApps = Util.getIas(mInterstitial.adManagerCallback.getActivity(), igd);
            } catch (IOException e) {
            }
        }

        // Refreshes the ad info on this outgoing instance before returning the new one.
        mAdInfo = AdManager.getAdInfo(getActivity());

        return new MopubInterstitial(mInterstitial, mType).copyGridParams(this);
    }

    private boolean canUseTwitter() {
        mInterstitial.adManagerCallback.getAdManager();
        return AdManager.canUseOver13AdPositions();
    }

    private String getKeywords() {
        return MoPubAdProvider.stringifyKeywordParams(MoPubAdProvider.getKeywordParams(mType.is13plus));
    }

    /**
     * Outside test mode a non-null grid placement wins. In test mode the grid is ignored: VIDEO
     * and TWITTER_VIDEO get the test video unit, and FIRST, NORMAL and TWITTER get the plain test
     * unit.
     */
    private String getId(boolean isTestMode) {
        String adUnitID = null;
        if (!isTestMode && getGridParams().placement != null) {
            adUnitID = getGridParams().placement;
        } else {
            switch (mType) {
                case FIRST:
                    adUnitID = isTestMode ? AdParams.MoPub.testInterstitialUnitID : AdParams.MoPub.interstitialMopubFirstUnitID;
                    break;
                case VIDEO:
                    adUnitID = isTestMode ? AdParams.MoPub.testInterstitialVideoUnitID : AdParams.MoPub.interstitialVideoUnitID;
                    break;
                case NORMAL:
                    adUnitID = isTestMode ? AdParams.MoPub.testInterstitialUnitID : AdParams.MoPub.interstitialUnitID;
                    break;
                case TWITTER:
                    adUnitID = isTestMode ? AdParams.MoPub.testInterstitialUnitID : AdParams.MoPub.twitterInterstitialUnitID;
                    break;
                case TWITTER_VIDEO:
                    adUnitID = isTestMode ? AdParams.MoPub.testInterstitialVideoUnitID : AdParams.MoPub.twitterInterstitialVideoUnitID;
                    break;
            }
        }
        return adUnitID;
    }

    synchronized private void setup() {
        // Idempotent: only the first call creates the SDK object, so repeated fetches reuse it.
        if (mMopub != null) {
            return;
        }

        Activity activity = mInterstitial.adManagerCallback.getActivity();
        mMopub = new MoPubInterstitial(activity, getId(isInTestMode()));

        // For example, NORMAL gives "mopub", VIDEO gives "mopub-video" and TWITTER gives
        // "mopub-twitter". TWITTER_VIDEO would give "mopub-twitter_video", which the next step
        // replaces.
        String adProviderName = "mopub" + (MopubType.NORMAL == mType ? "" : "-" + mType.name().toLowerCase(Locale.US));

        // The twitter video provider is registered under a hyphenated name
        if (mType == MopubType.TWITTER_VIDEO) {
            adProviderName = "mopub-twitter-video";
        }

        // Share this MoPub instance with the registered provider
        MopubInterstitial i = (MopubInterstitial) Interstitial.getAdProviderList().get(adProviderName);
        // Precondition: the list must hold a MopubInterstitial under that name, otherwise the cast
        // or this assignment throws.
        i.mMopub = mMopub;

        // Callbacks go to this instance, whichever provider holds the shared object.
        mMopub.setInterstitialAdListener(this);
    }

    @Override
    public void fetchAd() {
        // Ad info and keywords are gathered off the UI thread, and every SDK call is then posted
        // back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mInterstitial.adManagerCallback.getAdManager();
                final O7AdInfo o7AdInfo = AdManager.getAdInfo(mInterstitial.adManagerCallback.getActivity());
                final String mopubKwd = getKeywords();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A 13-plus type fails with code 3, before any SDK object is created, when
                        // the age gate is not passed or the ad info has isLAT set.
                        if (mType.is13plus && (!canUseTwitter() || o7AdInfo.isLAT)) {
                            Logger.debug(TAG, "can't use twitter");
                            adFailed(3);
                            return;
                        }

                        setup();

                        Logger.debug(TAG, "fetchAd() mopub keywords for type " + mType + " are " + mopubKwd);
                        // Keywords must be set before load so that they apply to this request.
                        mMopub.setKeywords(mopubKwd);
                        mMopub.load();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean showAd() {
        Logger.debug(TAG, "showAd()");

        if (mMopub == null) {
            Logger.error(TAG, "showAd: MopubInterstitial mMopub object is null");
            return false;
        }
        if (!mMopub.isReady()) {
            Logger.error(TAG, "showAd: MopubInterstitial SDK says we have no ad to show");
            return false;
        }
        // Same post-increment rule as InMobi: only the first call on an instance proceeds, and
        // later calls are refused and still bump the counter.
        if (adShown++ > 0) {
            Logger.debug(TAG, "MopubInterstitial showAd() adShown count is bigger than 0 returning: " + (adShown - 1));
            return false;
        }
        getAdManager().checkIfInterstitialWillBeShown(getName());
        mMopub.show();
        // The shown event is logged after show() here, whereas InMobi logs it before.
        mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "mopub");
        return true;
    }

    @Override
    public boolean haveAd() {
        if (mMopub == null) {
            return false;
        }
        if (!mMopub.isReady()) {
            return false;
        }
        return adShown <= 0;
    }

    @Override
    public String getName() {
        // Same suffix rule as setup: NORMAL adds nothing and other types add "-" plus the
        // lower-case type name.
        return super.getName() + (MopubType.NORMAL == mType ? "" : "-" + mType.name().toLowerCase(Locale.US));
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
        Logger.debug(TAG, "onInterstitialLoaded");
        adLoaded();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode err) {
        Logger.debug(TAG, "onInterstitialFailed = " + err);
        // NO_FILL maps to failure code 1; any other error code maps to 3.
        adFailed(err == MoPubErrorCode.NO_FILL ? 1 : 3);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
        Logger.debug(TAG, "onInterstitialShown");
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
        Logger.debug(TAG, "onInterstitialClicked");
        logClickedEvent();
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
        Logger.debug(TAG, "onInterstitialDismissed");
        logClosedEvent();
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * Grid-supplied MoPub ad unit ID that replaces the type's default outside test mode.
     */
    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String placement;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}
