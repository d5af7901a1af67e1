/*
 * Runs one floater ad slot across two threads. A load is posted to the manager handler, which
 * checks the gates, asks the UI thread to fetch through the transparent ad view, and then blocks
 * on a condition until the view reports back or the refresh timeout passes. The timestamps
 * mLastAdReceived and mLastAdDelivered, guarded by adReceivedLock, record whether a fetched ad is
 * still unshown; showAd consumes it. The floater callback, the app preferences and the providers
 * must be set up before loadAd runs, and soft pause and resume must alternate.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.AdNetworkName;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.FloaterAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.configuration.FloaterConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.ads.premiums.FloaterEventsImpl;
import com.ixtenix.ads.premiums.TransparentAdView;
import com.ixtenix.ads.premiums.listeners.FloaterEvents;
import com.ixtenix.ads.premiums.listeners.O7FloaterAd;
import com.ixtenix.ads.premiums.listeners.O7FloaterCallback;
import com.ixtenix.ads.premiums.listeners.TransparentAdViewListener;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.premium.Premium;
import com.ixtenix.talkingfriends.ad.premium.PremiumHiddenCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumLoadFailedCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumShownCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FloaterAdManager extends CommonAdManager<FloaterConfig> implements O7FloaterAd, TransparentAdViewListener, BaseAdManager.OnBackPressedListener {

    /**
     * Created asynchronously on the UI thread by init, so it stays null for a short time after
     * construction; the posted runnables check for that.
     */
    private TransparentAdView mO7FloaterAdContainer;
    private O7FloaterCallback mFloaterCallback;
    private FloaterConfig mFloaterConfig;
    private FloaterEvents mFloaterEvents;
    private Premium.Listener mListener;
    private AdInterfaces.FloaterListener mFloaterListener;
    /**
     * These three callbacks and the preferences below are static, so a setter on any instance
     * replaces the value for every instance.
     */
    private static PremiumShownCallback mPremiumShownCallback;
    private static PremiumHiddenCallback mPremiumHiddenCallback;
    private static PremiumLoadFailedCallback mPremiumLoadFailedCallback;
    private static SharedPreferences mAppSharedPreferences;
    private O7SoftCallbacks mSoftCallbacks;
    private WeakReference<Activity> mActivityWeakReference;
    private FloaterAdapter mFloaterAdapter;

    /**
     * Guards the received and delivered timestamps, and is the lock that the load runnable waits
     * on while the UI thread fetches an ad.
     */
    private Lock adReceivedLock = new ReentrantLock();
    private Condition adReceivedCond = adReceivedLock.newCondition();

    private boolean appPaused;
    /**
     * Counts attempts in one load cycle: 1 is the first attempt, which may use the 13+ unit, and 2
     * is the fallback after it fails.
     */
    private int mNumberOfRuns;
    /**
     * Start of the 30 second warm-up window checked in canLoadFloaterAds; it is reset while the
     * grid is downloading.
     */
    private long mFirstRunTime;
    private long mAdLoadStartedTime;
    private long mAdShownTime;
    /**
     * When mLastAdReceived is greater than mLastAdDelivered, a loaded ad is waiting to be shown.
     */
    private long mLastAdReceived;
    private long mLastAdDelivered;

    /**
     * Stops repeated loaded callbacks from being counted until resetBannerLoadCheck clears it.
     */
    private boolean mFloaterLoaded;
    private boolean mFloaterClicked;

    private Toast toast;

    public FloaterAdManager(Activity activity, ConfigurationParser parser, AdSelector adSelector, AdProvidersRegistry adProvidersRegistry,
                            Handler managerHandler, Handler uiHandler, DeviceSizeProvider deviceSizeProvider, BaseEventHandler eventHandler,
                            AdSummaryEventHandler summaryEventHandler) {
        super(activity, parser, adSelector, adProvidersRegistry, managerHandler, uiHandler, O7AdType.FLOATER, deviceSizeProvider, eventHandler,
                summaryEventHandler);

        // The container is posted to the UI thread here, so it may not exist yet when the
        // constructor returns.
        init(activity);

        mActivityWeakReference = new WeakReference<>(activity);
        mFloaterEvents = new FloaterEventsImpl();
    }

    private void init(final Context context) {
        getLogger().debug("init");
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                mO7FloaterAdContainer = new TransparentAdView(context, FloaterAdManager.this);
            }
        });
        // This config may predate any grid, so canLoadFloaterAds reads it again before each load.
        mFloaterConfig = getManagerConfig();
        mFirstRunTime = System.currentTimeMillis();
    }

    @Override
    public void softPause() {
        // The flag makes repeated pauses no-ops, so listeners are registered only once per pause.
        if (appPaused) {
            return;
        }
        appPaused = true;
        getLogger().debug("softPause");
        if (mSoftCallbacks != null) {
            // An opaque container that has a listener gets the expanded notice; otherwise the
            // app's own soft pause is triggered.
            if (!mO7FloaterAdContainer.isTransparent() && mListener != null) {
                mListener.adExpanded();
            } else {
                getLogger().debug("softPauseCalled");
                mSoftCallbacks.softPause(null);
            }
            // While paused, back presses go to onBackPressed, which closes the floater.
            mFloaterCallback.setOnBackPressedListener(this);
            mFloaterCallback.addOnBackPressedListener(this);
        }
    }

    @Override
    public void softResume() {
        if (!appPaused) {
            return;
        }
        appPaused = false;
        getLogger().debug("softResume");
        // Replaces the back handler with one that declines the press. This runs even when
        // mSoftCallbacks is null, so the floater callback must already be set.
        mFloaterCallback.setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                return false;
            }
        });
        mFloaterCallback.removeOnBackPressedListener(this);
        if (mSoftCallbacks != null) {
            if (!mO7FloaterAdContainer.isTransparent() && mListener != null) {
                mListener.adContracted();
            } else {
                getLogger().debug("softResume called");
                mSoftCallbacks.softResume(null);
            }
        }
    }

    @Override
    public void setupAdProviders() {
        // Runs on the manager thread so that provider setup is serialized with the load runnables
        // posted to the same handler.
        getManagerHandler().post(new Runnable() {
            @Override
            public void run() {
                List<BaseAdapter> adProviderList = new ArrayList<>();

                FloaterAdapter mopub13plusProvider = new FloaterAdapter(getActivity().getApplicationContext(), "mopub-floater-13plus", O7AdType.FLOATER);
                // The 13+ adapter is added first with grid index 1, and the regular adapter second
                // with grid index 2.
                mopub13plusProvider.setGridIndex(1);
                mopub13plusProvider.setAdProviderBEIdentifier("mopub-floater-13plus");
                mopub13plusProvider.setUiHandler(getUiHandler());
                mopub13plusProvider.setEventHandler(getEventHandler());
                mopub13plusProvider.setAgeGateInfo(getAdSelector().getAgeGateInfo());
                adProviderList.add(mopub13plusProvider);

                FloaterAdapter mopubProvider = new FloaterAdapter(getActivity().getApplicationContext(), "mopub-floater", O7AdType.FLOATER);
                mopubProvider.setGridIndex(2);
                mopubProvider.setAdProviderBEIdentifier("mopub-floater");
                mopubProvider.setUiHandler(getUiHandler());
                mopubProvider.setEventHandler(getEventHandler());
                mopubProvider.setAgeGateInfo(getAdSelector().getAgeGateInfo());
                adProviderList.add(mopubProvider);

                // The log below shows the list as the grid intersected with the registered
                // providers; loadAd picks from that list by position.
                setGridAndRegisteredProviders(adProviderList);

                getLogger().debug("FLOATER [setupAdProviders] Grid and registered providers intersected list for " + getAdType() + ": " + Arrays.toString(getGridAndRegisteredProviders().toArray()));
                setupProviders();
            }
        });
    }

    @Override
    public void loadAd(final Premium.AdLoadedListener adLoadedListener) {
        // Each call starts a new cycle. The runnable increments the count, so its first execution
        // sees 1.
        mNumberOfRuns = 0;
        getManagerHandler().post(new Runnable() {
            @Override
            public void run() {
                mNumberOfRuns++;
                getLogger().debug("loadAd mNumberOfRuns = " + mNumberOfRuns);

                // Both early exits end the cycle silently, without any failure callback.
                if (mO7FloaterAdContainer == null) {
                    return;
                }
                if (!areFloatersEnabled()) {
                    return;
                }

                // The 13+ unit is tried only on the first attempt, and only when the age gate
                // reports PASSED for that network.
                final boolean use13Plus = mNumberOfRuns == 1 && getAdSelector().getAgeGateInfo().canTrackAndShowAgeGatePassedAds(AdNetworkName.MOPUB.toString()) == AdapterSkipReason.PASSED;
                String adUnitId = mO7FloaterAdContainer.getProviderUnitID(use13Plus);
                if (adUnitId == null) {
                    return;
                }

                List<BaseAdapter> gridAndRegisteredProviders = getGridAndRegisteredProviders();
                if (gridAndRegisteredProviders == null || gridAndRegisteredProviders.size() == 0) {
                    return;
                }

                // Test mode or the regular unit selects entry 1; a 13+ attempt selects entry 0.
                mFloaterAdapter = (FloaterAdapter) gridAndRegisteredProviders.get(O7Ads.isTestMode() || !use13Plus ? 1 : 0);

                if (mFloaterAdapter == null) {
                    return;
                }
                mAdLoadStartedTime = System.currentTimeMillis();
                mFloaterAdapter.setLoadStartedTime(mAdLoadStartedTime);

                getLogger().debug("FloaterAdLoadStarted = " + mAdLoadStartedTime);

                getLogger().debug("use13plus = " + use13Plus);
                getLogger().debug("ad unit id = " + adUnitId);

                mO7FloaterAdContainer.setAdUnitId(adUnitId);
                // The lock is held through the cache check and the gate checks, and is released
                // only while waiting in await below.
                adReceivedLock.lock();
                try {
                    // An ad that was fetched earlier and not yet shown counts as loaded, so no new
                    // request is made.
                    if (mLastAdReceived > mLastAdDelivered) {
                        getLogger().debug("We have a cached floater ad. Not loading a new one.");
                        if (adLoadedListener != null) {
                            adLoadedListener.adLoaded();
                        }
                        return;
                    }

                    Activity activity = mActivityWeakReference.get();
                    if (activity == null) {
                        return;
                    }
                    // This may repost this same runnable with a delay and return false, which ends
                    // the current attempt without a failure.
                    if (!canLoadFloaterAds(this, activity.getApplicationContext())) {
                        return;
                    }
                    mO7FloaterAdContainer.setKeywords(mO7FloaterAdContainer.getProviderKeywords(use13Plus));
                    showMsg("Load floater started.");
                    // The fetch must run on the UI thread, and this thread then waits for it to
                    // complete.
                    getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            // The lock can be taken here only because the manager thread has
                            // released it inside await.
                            adReceivedLock.lock();
                            try {
                                // While an ad is visible no fetch is made. The signal wakes the
                                // waiting thread, which finds nothing new and goes on to its
                                // fallback or failure branch.
                                if (mO7FloaterAdContainer.isActive()) {
                                    getLogger().debug("Showing an ad, won't load a new one");
                                    adReceivedLock.lock();
                                    try {
                                        adReceivedCond.signal();
                                    } finally {
                                        adReceivedLock.unlock();
                                    }
                                    return;
                                }

                                // Waterfall start is logged once per cycle, on the first attempt
                                // only.
                                if (mNumberOfRuns == 1) {
                                    mFloaterEvents.logWaterfallStarted(mFloaterAdapter, FloaterAdManager.this);
                                }

                                // The attempt is recorded as a zero-based position: 0 for the 13+
                                // try and 1 for the fallback.
                                mFloaterAdapter.markPositionInWaterfall(mNumberOfRuns - 1);
                                mO7FloaterAdContainer.loadAd();
                                mO7FloaterAdContainer.mark13Plus(use13Plus);

                                mFloaterEvents.logAdFetch(mFloaterAdapter, FloaterAdManager.this);
                            } finally {
                                adReceivedLock.unlock();
                            }
                        }
                    });

                    // await releases the lock while waiting. It returns false when the timeout
                    // passes without a signal from onBannerLoaded, onBannerFailed or the
                    // already-active branch.
                    if (!adReceivedCond.await(FloaterConfig.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                        getLogger().debug("Ad timeout");
                        mFloaterEvents.logAdLoadFailed(mFloaterAdapter, FloaterAdManager.this, O7LoadStatus.TIMEOUT);
                    }

                    // The timestamp, not the wake-up reason, decides the result, so a late load
                    // that arrives during the timeout still counts.
                    if (mLastAdReceived > mLastAdDelivered) {
                        getLogger().debug("Ad loaded");
                        if (adLoadedListener != null) {
                            adLoadedListener.adLoaded();
                        }
                    } else if (use13Plus) {
                        getLogger().debug("No 13+ ad, resubmitting");
                        // This posts the same runnable, so the next run sees mNumberOfRuns as 2,
                        // turns use13Plus off and falls back to the regular unit.
                        getManagerHandler().post(this);
                    } else {
                        getLogger().debug("Ad load failed");
                        floaterLoadFailed();
                    }
                } catch (InterruptedException ignored) {
                } finally {
                    adReceivedLock.unlock();
                }
            }
        });
    }

    /**
     * Called with adReceivedLock held. Debug mode skips every gate.
     */
    private boolean canLoadFloaterAds(final Runnable loadAdRunnable, Context appContext) {
        // the grid kept now (init read the config before any grid was kept)
        mFloaterConfig = getManagerConfig();
        if (!O7Ads.isDebugMode()) {
            // Both timing gates are skipped when the callback asks to ignore the interstitial load
            // interval.
            if (!mFloaterCallback.ignoreInterstitialLoadInterval() && !mFloaterCallback.hasEnoughTimePassedToFetchInterstitial(appContext)) {
                getLogger().debug("Not loading an ad, hasEnoughTimePassedToFetchInterstitial() == false.");
                return false;
            }

            if (!mFloaterCallback.canShowFloaters()) {
                getLogger().debug("Not loading an ad, canShowFloaters() == false.");
                return false;
            }

            // A negative timespan blocks loading entirely unless the interval is ignored.
            if (!mFloaterCallback.ignoreInterstitialLoadInterval() && mFloaterConfig.adRichMediaTimespan < 0) {
                getLogger().debug("Not loading an ad, adRichMediaTimespan < 0.");
                return false;
            }

            long last = getLastAdShown(appContext);
            long now = System.currentTimeMillis();

            // The timespan is in seconds. For example, with a timespan of 60 and an ad shown 45 s
            // ago, 45000 is less than 60000, so the load is refused.
            if (!mFloaterCallback.ignoreInterstitialLoadInterval() && (now - last) < mFloaterConfig.adRichMediaTimespan * 1000L) {
                getLogger().debug("Not loading an ad, now - last < adRichMediaTimespan.");
                return false;
            }

            if (GridManager.isDownloading()) {
                getLogger().debug("Downloading grid, will reschedule");
                // Moving the window start to now pushes the load back a full 30 seconds while the
                // grid is downloading.
                mFirstRunTime = now;
            }

            // Loading waits until 30 seconds have passed since the first run
            if (now - mFirstRunTime < 30 * 1000) {
                // With the first run at T and now at T+10 s, the interval is 30000 - 10000 + 1000
                // = 21000 ms, so the rerun comes at T+31 s, just past the window.
                long interval = 30 * 1000 - (now - mFirstRunTime) + 1000;

                getLogger().debug("Rescheduling by " + interval + " millis");

                // The rerun will increment the count again, so decrementing here keeps the same
                // attempt number and its 13+ eligibility.
                mNumberOfRuns--;

                getManagerHandler().postDelayed(loadAdRunnable, interval);

                return false;
            }
        }

        return true;
    }

    private boolean areFloatersEnabled() {
        // mAppSharedPreferences must be set before loadAd runs, or this throws a
        // NullPointerException.
        return !mAppSharedPreferences.getBoolean("disablePremium", false);
    }

    /**
     * The checks run in order: an unshown ad exists, nothing is on screen, the app policy allows
     * floaters, the timing policy allows it (unless ignored or in debug mode), and the position is
     * among the ad's keywords.
     */
    private boolean canShowFloaterAds(String position, Context context) {
        getLogger().debug("showAd");

        if (mLastAdReceived <= mLastAdDelivered) {
            getLogger().debug("No ad available");
            return false;
        }

        if (mO7FloaterAdContainer.isActive()) {
            getLogger().debug("Already showing an ad");
            return false;
        }

        if (!mFloaterCallback.canShowFloaters() && !O7Ads.isDebugMode()) {
            getLogger().debug("Won't show, blocked by app floater ad policy");
            return false;
        }

        if (!mFloaterCallback.ignoreInterstitialLoadInterval()) {

            if (!mFloaterCallback.hasEnoughTimePassedToFetchInterstitial(context) && !O7Ads.isDebugMode()) {
                getLogger().debug("Won't show, blocked by app full page ad policy");
                return false;
            }
        }


        if (!mO7FloaterAdContainer.isPositionInKeywords(position)) {
            getLogger().debug("Won't show, keywords not contained");
            return false;
        }

        return true;
    }

    private void setLastAdShown(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("Premium.lastAdShown", System.currentTimeMillis());
        // commit writes synchronously, so getLastAdShown sees the new time on the next load check.
        editor.commit();

        // Marks the cached ad as consumed, so hasAd and the load cache check treat it as gone.
        mLastAdDelivered = mLastAdReceived;
    }

    public static long getLastAdShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return sp.getLong("Premium.lastAdShown", 0);
    }

    @Override
    public void onBannerLoaded() {
        if (mFloaterLoaded) {
            return;
        }
        // Resetting the clicked flag lets the first click on this new ad be logged.
        mFloaterLoaded = true;
        mFloaterClicked = false;

        mFloaterEvents.logAdLoaded(mFloaterAdapter, this);

        getLogger().debug("Floater onBannerLoaded");
        showMsg("Load succeeded, positions = " + mO7FloaterAdContainer.getPositions());

        adReceivedLock.lock();
        try {
            // The timestamp is set and the signal sent under the lock, so the waiting loader sees
            // the new value once it wakes.
            mLastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerFailed(O7LoadStatus loadStatus) {
        getLogger().debug("Floater onBannerFailed = " + loadStatus);
        mFloaterEvents.logAdLoadFailed(mFloaterAdapter, this, loadStatus);

        showMsg("Load failed.");
        adReceivedLock.lock();
        try {
            // Only wakes the loader. No timestamp changes, so the loader treats the attempt as
            // failed or falls back to the regular unit.
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerClicked() {
        // Only the first click per loaded ad is logged; onBannerLoaded clears the flag.
        if (mFloaterClicked) {
            return;
        }

        mFloaterClicked = true;
        getLogger().debug("Floater onBannerClicked");
        mFloaterEvents.logAdClicked(mFloaterAdapter, this);
    }

    @Override
    public void onBannerExpanded() {
        getLogger().debug("Floater onBannerExpanded");
        // Only a transparent container pauses the app when it expands.
        if (mO7FloaterAdContainer.isTransparent()) {
            softPause();
        }
    }

    @Override
    public void onBannerCollapsed(Activity activity) {
        getLogger().debug("Floater onBannerCollapsed");
        mO7FloaterAdContainer.removeAd();
        mO7FloaterAdContainer.clearRootListener(activity);
    }

    private void logPotentialImpression(String position) {
        // The idle-animations position is excluded from in-context request logging.
        if ("o7_ad_pos_idle_anims".equals(position)) {
            return;
        }

        mFloaterEvents.logInContextAdRequest(mFloaterConfig.clientCountryCode, position, this);
    }

    @Override
    public void floaterAdHidden(boolean fallbackPremium) {
        // The floater listener is told only when the fallback premium flag is set; the premium
        // callbacks always fire.
        if (fallbackPremium) {
            getLogger().debug("floaterHidden");
            mFloaterListener.floaterHidden();
        }
        notifyPremiumHidden();
        mFloaterEvents.logAdClosed(mFloaterAdapter, this, false);
    }

    @Override
    public void floaterAdShown(String position, boolean fallbackPremium) {
        if (fallbackPremium) {
            getLogger().debug("floaterShown");
            mFloaterListener.floaterShown();
        }

        notifyPremiumShown(position);
        mFloaterEvents.logAdShown(mFloaterAdapter, this);
        // The shown time is recorded only after the callbacks have run.
        mAdShownTime = System.currentTimeMillis();
    }

    @Override
    public void floaterLoadFailed() {
        notifyPremiumLoadFailed();
    }

    @Override
    public void resetBannerLoadCheck() {
        mFloaterLoaded = false;
    }

    @Override
    public boolean showAd(String position) {
        return showAd(position, null);
    }

    @Override
    public boolean showAd(final String position, Premium.Listener listener) {
        getLogger().debug("showAd");
        getLogger().debug("position = " + position);

        Activity activity = mActivityWeakReference.get();

        // A missing activity counts as a show failure, just like a failed policy check.
        if (activity == null || !canShowFloaterAds(position, activity)) {
            mFloaterEvents.logAdShowFailed(mFloaterAdapter, this);
            return false;
        }

        mListener = listener;
        // The ad is consumed before the UI post runs, so a second showAd in the meantime finds no
        // ad; true means the show was posted, not that it appeared.
        setLastAdShown(activity);
        mO7FloaterAdContainer.setRootListener(activity);

        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // Protects against a call made before init's UI post has created the container.
                if (mO7FloaterAdContainer == null) {
                    mFloaterEvents.logAdShowFailed(mFloaterAdapter, FloaterAdManager.this);
                    return;
                }

                mO7FloaterAdContainer.showAd(position);
            }
        });
        return true;
    }

    @Override
    public void hideAd(boolean keepTransparent) {
        getLogger().debug("hideAd");

        // Runs on the UI thread, and does nothing if the container has not been created yet.
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mO7FloaterAdContainer == null) {
                    return;
                }

                mO7FloaterAdContainer.hideAd();
            }
        });
    }

    @Override
    public void setAdShownCallback(PremiumShownCallback callback) {
        mPremiumShownCallback = callback;
    }

    @Override
    public void setAdHiddenCallback(PremiumHiddenCallback callback) {
        mPremiumHiddenCallback = callback;

    }

    @Override
    public void setLoadFailedCallback(PremiumLoadFailedCallback callback) {
        mPremiumLoadFailedCallback = callback;
    }

    @Override
    public void setFloaterListener(AdInterfaces.FloaterListener listener) {
        mFloaterListener = listener;
    }

    public void notifyPremiumShown(String position) {
        if (mPremiumShownCallback != null) {
            getLogger().debug("notifyPremiumShown");
            mPremiumShownCallback.premiumAdShown(position);
        }
    }

    public void notifyPremiumHidden() {
        if (mPremiumHiddenCallback != null) {
            getLogger().debug("notifyPremiumHidden");
            mPremiumHiddenCallback.premiumAdHidden();
        }
    }

    public void notifyPremiumLoadFailed() {
        if (mPremiumLoadFailedCallback != null) {
            getLogger().debug("notifyPremiumLoadFailed");
            mPremiumLoadFailedCallback.premiumLoadFailed();
        }
    }

    /**
     * Unlike canShowFloaterAds, this ignores the timing policy and whether an ad is already on
     * screen.
     */
    public boolean hasAd(String position) {

        if (!mFloaterCallback.canShowFloaters() && !O7Ads.isDebugMode()) {
            return false;
        }

        if (!positionInKeywords(position, mO7FloaterAdContainer.getPositions())) {
            return false;
        }

        // True only for a fetched ad that has not yet been consumed by showAd.
        return mLastAdReceived > mLastAdDelivered;
    }

    @Override
    public void setAppSharedPreferences(SharedPreferences prefs) {
        mAppSharedPreferences = prefs;
    }

    @Override
    public boolean isFloater(Set<String> positions) {
        return mFloaterCallback.isFloater(positions);
    }

    @Override
    public boolean positionInKeywords(String position, Set<String> keywords) {
        return mFloaterCallback.positionInKeywords(position, keywords);
    }

    @Override
    public void setFloaterCallback(O7FloaterCallback callback) {
        mFloaterCallback = callback;
    }

    @Override
    public boolean onBackPressed() {
        // Returning true marks the back press as handled while the floater is paused.
        mO7FloaterAdContainer.close();
        return true;
    }

    @Override
    public void setSoftCallback(O7SoftCallbacks softCallback) {
        mSoftCallbacks = softCallback;
    }

    @Override
    public List<String> getGridProviderList() {
        return null;
    }

    @Override
    public Class<FloaterConfig> getManagerConfigClass() {
        return FloaterConfig.class;
    }

    private void showMsg(String msg) {
        // Toasts appear only in debug mode while the activity is still alive.
        if (!O7Ads.isDebugMode() || mActivityWeakReference.get() == null) {
            return;
        }

        final String m = "Floater: " + msg;
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // A single Toast is reused, so a new message replaces the previous one rather than
                // queuing behind it.
                if (toast == null) {
                    toast = Toast.makeText(mActivityWeakReference.get().getApplicationContext(), "", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                }
                toast.setText(m);
                toast.show();
            }
        });
    }
}
