/*
 * Loads an ad by trying an ordered list of adapters as a waterfall, one at a time, until one
 * reports a successful load. selectAd checks connectivity and records the winner. fetchAd holds a
 * lock, posts each eligible adapter's fetch to the UI handler, then waits on a condition.
 * adLoadSuccess or adLoadFailed signals that condition, or the wait ends after the subclass's
 * getTimeout. forceStopSelector and the A/B test group decide whether a running waterfall stops
 * and where the next one resumes, and in debug mode each step is also shown as a toast.
 */
package com.ixtenix.ads.selectors;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.widget.Toast;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.BannerRequestingABTest;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

abstract public class WaterfallAdSelector<T extends BaseConfig> implements AdSelectorCallback, AdSelector<T> {

    private static final String TAG = "WaterfallAdSelector";

    private final O7AdType mAdType;
    private final Context mContext;
    private final Handler mUiHandler;
    private BaseEventHandler mEventHandler;
    /**
     * Guards mIsLoaded and the wait in fetchAd; the load callbacks take it before signalling
     * mCond.
     */
    private final Lock mLock = new ReentrantLock();
    private final Condition mCond = mLock.newCondition();
    private O7AdsLogger mLogger;
    private AgeGateInfo mAgeGateInfo;

    /**
     * Written by the load callbacks just before they signal; fetchAd reads it only after a
     * signalled wake-up.
     */
    private boolean mIsLoaded;
    private boolean mIsDebugMode;
    private Toast mToast;
    private boolean mCycleBanners;

    private BannerRequestingABTest bannerRequestingAbTest = BannerRequestingABTest.GROUP_A;
    private boolean isSelectorForceStopped;
    /**
     * Start index for the next fetchAd after a forced stop; 0 means begin at the first adapter,
     * and it is cleared once used.
     */
    private int interruptedProviderListIndex;
    /**
     * Winners of earlier selections; with banner cycling on they are skipped, and the list is
     * emptied whenever a selection finds nothing, so cycling starts over.
     */
    private List<BaseAdapter> mPreviouslyLoadedAdapterList = new ArrayList<BaseAdapter>();

    public WaterfallAdSelector(O7AdType adType, Handler uiHandler, Context ctx, AgeGateInfo ageGateInfo, BaseEventHandler eventHandler) {
        mUiHandler = uiHandler;
        mAdType = adType;
        mContext = ctx.getApplicationContext();
        mAgeGateInfo = ageGateInfo;
        mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);
        mEventHandler = eventHandler;
    }

    @Override
    public AgeGateInfo getAgeGateInfo() {
        return mAgeGateInfo;
    }

    @Override
    @Nullable
    public BaseAdapter selectAd(Activity activity, T config, List<BaseAdapter> adapters) {
        BaseAdapter adapter = null;
        // Each selection clears an earlier forced stop; a stop requested later takes effect only
        // at the next adapter boundary in fetchAd.
        isSelectorForceStopped = false;

        // When offline, returns null without firing the waterfall-start event and without touching
        // the winners list.
        if (!Util.isOnline(activity.getApplicationContext())) {
            mLogger.debug("We are offline. Doing nothing...");
            return null;
        }

        mEventHandler.onWaterfallStarted();
        adapter = fetchAd(activity, config, adapters);

        if (adapter == null) {
            mPreviouslyLoadedAdapterList.clear();
        } else {
            mPreviouslyLoadedAdapterList.add(adapter);
        }
        return adapter;
    }

    /**
     * Decides, per test group, whether a forced stop ends the current waterfall. Group A ignores
     * it. Group B stores the current index, so stopping at index 3 makes the next fetchAd start at
     * adapter 3. Group C stores 0, so the next run starts over.
     */
    private boolean isAdSelectionForceStopped(int index) {
        if (isSelectorForceStopped) {
            switch (bannerRequestingAbTest) {
                case GROUP_B: {
                    mLogger.debug("AdSelector is stopped by force, stopping provider selection. Will begin from index = " + index + " [GroupB].");
                    interruptedProviderListIndex = index;
                    return true;
                }
                case GROUP_C: {
                    mLogger.debug("AdSelector is stopped by force, stopping provider selection. Will begin from start [GroupC].");
                    interruptedProviderListIndex = 0;
                    return true;
                }
                default: {
                    mLogger.debug("AdSelector is stopped by force, but we continue fetching [GroupA].");
                    return false;
                }
            }
        }
        return false;
    }

    @Nullable
    private BaseAdapter fetchAd(final Activity activity, T config, final List<BaseAdapter> adapters) {
        BaseAdapter adapter = null;

        // The lock is held across posting and waiting, so a callback that arrives right after the
        // post blocks until await releases the lock, and its signal cannot be lost. This must not
        // run on the UI handler's thread, because the posted fetch could not run while this thread
        // waits.
        mLock.lock();
        try {

            int startIndex = 0;

            if (interruptedProviderListIndex > 0) {
                startIndex = interruptedProviderListIndex;
                mLogger.debug("Waterfall selection was interrupted, continuing with index " + interruptedProviderListIndex);
                interruptedProviderListIndex = 0;
            }

            for (int i = startIndex; i < adapters.size(); i++) {

                adapter = adapters.get(i);

                // Checked before every adapter, so a stop takes effect between attempts, never
                // during one, and the method returns null.
                if (isAdSelectionForceStopped(i)) {
                    return null;
                }

                AdapterSkipReason reason;
                // The skip checks run in this order, and the first match decides the reason passed
                // to skipFetch; a skipped adapter is not fetched and the loop moves on.
                if (mCycleBanners && mPreviouslyLoadedAdapterList.contains(adapter)) {
                    adapter.skipFetch(AdapterSkipReason.DEBUG_FAIL);
                } else if (!getAgeGateInfo().isProviderAgeGatePassed(adapter.getAdProviderAgeLimit())) {
                    adapter.skipFetch(AdapterSkipReason.PROVIDER_AGE_GATE_FAIL);
                } else if (adapter.skipRequest()) {
                    adapter.skipFetch(AdapterSkipReason.SDK_MODE_FAIL);
                } else if (adapter.isIBAMode() && (reason = getAgeGateInfo().canTrackAndShowAgeGatePassedAds(adapter.getNetworkName().toString())) != AdapterSkipReason.PASSED) {
                    String skipString = adapter.getName() + " " + mAdType + " is a 13plus ad and we are not allowed to fetch it";
                    mLogger.debug(skipString);
                    showToast(skipString);

                    adapter.skipFetch(reason);
                } else {
                    // Unlike IBA mode, forced IBA filters never skip the adapter; they only record
                    // on it whether the age-gate check passed.
                    if (adapter.isForceIBAFilters()) {
                        reason = getAgeGateInfo().canTrackAndShowAgeGatePassedAds(adapter.getNetworkName().toString());
                        adapter.setIBAFiltersPassed(reason == AdapterSkipReason.PASSED);
                        mLogger.debug("adapter.isForceIBAFilters() passed = " + (reason == AdapterSkipReason.PASSED));
                    }
                    String message = adapter.getName() + " " + mAdType + " trying to load";
                    showToast(message);
                    mLogger.debug(message);

                    final BaseAdapter finalAdapter = adapter;
                    adapter.resetOperationCount();
                    // The fetch runs on the UI handler's thread, and the adapter reports back
                    // through adLoadSuccess or adLoadFailed on this selector.
                    getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            finalAdapter.fetch(activity, WaterfallAdSelector.this);
                        }
                    });

                    // await releases the lock while waiting; true means a callback signalled,
                    // false means getTimeout seconds passed first.
                    if (mCond.await(getTimeout(config), TimeUnit.SECONDS)) {
                        if (mIsLoaded) {
                            message = adapter.getName() + " " + mAdType + " loaded";
                            showToast(message);
                            mLogger.debug(message);
                            break; // loading was successful
                        } else {
                            // mIsLoaded == false
                            message = adapter.getName() + " " + mAdType + " failed to load";
                            showToast(message);
                            mLogger.debug(message);
                        }
                    } else {
                        message = adapter.getName() + " " + mAdType + " timed out after " + getTimeout(config) + "s.";
                        showToast(message);
                        mLogger.debug(message);

                        // After a timeout the adapter is told so; a later callback signals with no
                        // waiter, and the next await waits for a fresh signal.
                        adapter.timeout();
                    }
                }

                // Cleared here so that adapter is non-null after the loop only through the break
                // taken after a successful load.
                adapter = null;
            }
        } catch (InterruptedException e) {
            // Being interrupted while waiting ends the waterfall with no ad.
            adapter = null;
        } finally {
            mLock.unlock();
        }

        // An empty adapter list gets a warning and a toast, while a non-empty list with no winner
        // is only logged at debug level.
        if (adapter == null && adapters.size() != 0) {
            String error = "All " + mAdType + " ad providers in waterfall returned no fill. " + adapters;
            mLogger.debug(error);
        } else if (adapters.size() == 0) {
            String error = "For " + mAdType + ", there are no providers registered";
            mLogger.warning(error);
            showToast(error);
        }

        return adapter;
    }

    /**
     * Should return the timeout in seconds before canceling the ad load operation.
     * @param config config
     * @return timeout seconds
     */
    abstract protected long getTimeout(T config);

    @Override
    public void adLoadSuccess(String adType) {
        mLock.lock();
        try {
            mIsLoaded = true;
            // Pass execution to fetchAd
            mCond.signal();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void adLoadFailed(String adType) {
        mLock.lock();
        try {
            mIsLoaded = false;
            // Pass execution to fetchAd
            mCond.signal();
        } finally {
            mLock.unlock();
        }
    }

    public Handler getUiHandler() {
        return mUiHandler;
    }

    public void setCycleBanners(boolean mCycleBanners) {
        this.mCycleBanners = mCycleBanners;
    }

    @Override
    public void setDebugMode(boolean isDebugMode) {
        this.mIsDebugMode = isDebugMode;
    }

    private void showToast(final String msg) {
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // The debug check runs on the UI thread at display time, so a later setDebugMode
                // call also affects toasts already posted.
                if (!mIsDebugMode) {
                    return;
                }

                // One toast is created lazily and reused, so a new message replaces the text on
                // screen instead of stacking.
                if (mToast == null) {
                    mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
                    int o7Gravity;
                    switch (mAdType) {
                        case REWARDED:
                            o7Gravity = Gravity.CENTER;
                            break;
                        case INTERSTITIAL:
                            o7Gravity = Gravity.BOTTOM;
                            break;
                        case BANNER:
                            o7Gravity = Gravity.TOP;
                            break;
                        default:
                            o7Gravity = Gravity.NO_GRAVITY;
                            break;
                    }
                    // Centring is combined with the type's gravity: BANNER shows at the top
                    // centre, INTERSTITIAL at the bottom centre, and REWARDED in the middle.
                    mToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL | o7Gravity, 0, 0);
                }

                mToast.setText(msg);
                mToast.show();
            }
        });
    }

    @Override
    public void forceStopSelector() {
        mLogger.debug("");
        // Only sets the flag; the running fetchAd sees it before its next adapter, and what
        // follows depends on the test group.
        isSelectorForceStopped = true;
    }

    @Override
    public void setTestGroup(BannerRequestingABTest testGroup) {
        // The group is replaced and logged only when it actually changes.
        if (testGroup != bannerRequestingAbTest) {
            mLogger.debug("Changing banner rolling ABTest(bRWR) = " + testGroup.toString() + " [" + testGroup.name() + "]");
            bannerRequestingAbTest = testGroup;
        }
    }
}
