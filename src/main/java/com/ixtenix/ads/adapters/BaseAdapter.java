package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.barcode.FingerprintPayload;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.interfaces.O7ShowFailStatus;
import com.ixtenix.ads.interfaces.O7VideoCompleteCallback;
import com.ixtenix.ads.selectors.AdSelectorCallback;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base implementation of adapters.
 */
public abstract class BaseAdapter<T extends BaseAdapter.GridParams> implements Adapter<T> {

    private static final String TAG = BaseAdapter.class.getSimpleName();

    AdOpenCloseCallback mAdOpenCloseCallback;

    private BaseEventHandler mEventHandler;

    private final Context mApplicationContext;

    private final String mGridName;
    private final O7AdType mAdType;
    protected long mShowStartTime;
    private long mLoadStartTime;
    private int mFingerprint = 999; // 999 is used to indicate that fingerprint was not set
    private FingerprintPayload mPayload;
    private Handler mUiHandler = HandlerFactory.createUiHandler();
    private O7AdsLogger mLogger;
    private boolean mIsIBAFiltersPassed = false;
    private String mCoppaDynamic = null;

    /**
     * Ad network name of the adapter. Must not be used to uniquely identify an ad provider.
     * For that use {@link #getName()} method instead.
     */
    private AdNetworkName networkName = AdNetworkName.NONE;
    /**
     * Ad provider age limit.
     * <p>
     * Default value is '-1', which means no age limit for ad provider
     */
    private int adProviderAgeLimit = -1;

    private boolean mIsSetupDone;
    private boolean mIsTestMode;
    private boolean mIsDebugMode;
    private boolean mIBAMode;
    private AgeGateInfo mAgeGateInfo;
    private AdSelectorCallback mFetchCallback;
    private Integer mTimeoutSeconds;
    private GridParams mGridParams;
    private int mGridIndex;
    private boolean timeoutCalled;
    private String mAdProviderBEIdentifier;

    private final AtomicInteger mOperationCountGuard = new AtomicInteger();
    private int mShownCount;
    private O7ShowFailStatus mShowStatus;
    private AdSummaryEventHandler mAdSummaryEventHandler;

    /**
     * Constructor.
     *
     * @param gridName adProvider name for grid params
     * @param adType   type of ad
     */
    public BaseAdapter(Context context, String gridName, O7AdType adType) {
        mApplicationContext = context.getApplicationContext();
        mGridName = gridName;
        mAdType = adType;
        mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);
    }

    @Override
    public O7AdsLogger getLogger() {
        return mLogger;
    }

    public void setLoggerName(String name) {
        mLogger = O7AdsLoggerFactory.getO7AdsLogger(name);
    }

    public void setEventHandler(BaseEventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void setUiHandler(Handler uiHandler) {
        mUiHandler = uiHandler;
    }

    /**
     * Returns grid name
     *
     * @return grid name
     */
    @Override
    public String getName() {
        return mGridName;
    }

    /**
     * Loads an ad, call listener callback when ad is ready.
     *
     * @param activity activity through which you can get context.
     */
    abstract public void fetch(Activity activity);

    /**
     * Starts a load cycle guarded by an operation counter: only the call that moves the counter
     * from 0 to 1 proceeds; any overlapping fetch is logged and ignored until load success, load
     * failure or timeout brings the counter back to 0.
     */
    public void fetch(Activity activity, AdSelectorCallback callback) {

        // Resets the banner show gate for each fetch attempt, including ignored ones, so a banner
        // can be shown once again.
        mShownCount = 0;

        // Exactly one of onAdLoadSuccess, onAdLoadFailed or timeout is expected to decrement this
        // back to 0; whichever comes first wins and later ones see a negative count and do
        // nothing.
        if (mOperationCountGuard.incrementAndGet() == 1) {

            // The callback and timeout flag must be set before fetch(activity), because a subclass
            // may report a result right away.
            mFetchCallback = callback;

            timeoutCalled = false;

	        // Recorded before the provider call so getLoadTimeMs covers the whole provider load.
	        mLoadStartTime = System.currentTimeMillis();

            fetch(activity);

            if (mEventHandler != null) {
                mEventHandler.fetchCalled(this);
            }
            else {
                getLogger().error("Event handler is null");
            }

            if (mAdSummaryEventHandler != null) {
                mAdSummaryEventHandler.onRequest(getAdType(), getName());
            }

        }
        else {
            mOperationCountGuard.decrementAndGet();
            mLogger.error(TAG, "Wrong method operation call order. Doing nothing. Operation call count is: " + mOperationCountGuard.get());
        }

    }

    @Override
    public boolean isIBAFiltersPassed() {
        return mIsIBAFiltersPassed;
    }

    public void setIBAFiltersPassed(boolean iBAFiltersPassed) {
        this.mIsIBAFiltersPassed = iBAFiltersPassed;
    }

    public void setCoppaDynamic(String coppaDynamic) {
        this.mCoppaDynamic = coppaDynamic;
    }

    public String getCoppaDynamic() {
        return mCoppaDynamic;
    }

    public void skipFetch(AdapterSkipReason skipReason) {
        if (mEventHandler != null) {
            mEventHandler.onSkipped(this, skipReason);
            mLogger.debug(TAG, String.format("Skipping ad provider: '%s' for reason: '%s' / '%s'", getName(), skipReason.name
                    (), skipReason.toString()));
        }
        else {
            getLogger().error("Event handler is null");
        }
    }

    /**
     * Shows loaded ad.
     *
     * @param activity activity through which you can get context.
     */
    abstract public void show(Activity activity);

    public void show(Activity activity, AdOpenCloseCallback callback) {

        // Banners are shown at most once per fetch: the first call sees 0 and proceeds, every
        // later call returns early until the next fetch resets the count.
        if (getAdType() == O7AdType.BANNER) {

            if (mShownCount++ != 0) {
                return;
            }

        }

		mShowStartTime = System.currentTimeMillis();

        // Stored before show(activity) because subclasses may report show success or failure
        // synchronously, and those handlers drop events when no callback is set.
        mAdOpenCloseCallback = callback;

        show(activity);

        if (mEventHandler != null) {
            mEventHandler.showCalled(this);
        }

    }

    /**
     * Ends the load cycle from the selector side; if a load result already decremented the
     * counter, this finds a non-zero value and leaves timeoutCalled unchanged.
     */
    public void timeout() {
        if (mOperationCountGuard.decrementAndGet() == 0) {
            timeoutCalled = true;

            if (mEventHandler != null) {
                mEventHandler.timeoutCalled(this);
            }
        }
        else {
            mLogger.error(TAG, "Wrong method operation call order. Doing nothing. Operation call count is: " + mOperationCountGuard.get());
        }
    }

    public boolean isTimeoutCalled() {
        return timeoutCalled;
    }

    @Override
    public String getAdProviderBEIdentifier() {
        return mAdProviderBEIdentifier;
    }

    public void setAdProviderBEIdentifier(String adProviderBEIdentifier) {
        mAdProviderBEIdentifier = adProviderBEIdentifier;
    }

    /**
     * Milliseconds since the last accepted fetch; meaningless before the first fetch, when the
     * start time is 0.
     */
    public long getLoadTimeMs() {
        return System.currentTimeMillis() - mLoadStartTime;
    }

    public long getShowTimeMs() {
        return System.currentTimeMillis() - mShowStartTime;
    }

    public long getStoredTimeMs() {
        return System.currentTimeMillis();
    }

    /**
     * Method is meant for use by providers that do setup in an operation different than 'fetch'.
     *
     * @return true if setup was done, else false
     */
    public boolean isSetupDone() {
        return mIsSetupDone;
    }

    /**
     * Method is meant for use by providers that do setup in an operation different than 'fetch'.
     */
    public void markSetupDone() {
        mIsSetupDone = true;
    }

    /**
     * Called as code to initialize adapter.
     *
     * @param activity application activity.
     */
    public void setup(Activity activity) {
    }

    /**
     * Returns ad grid index
     *
     * @return adGrid index in the grid configuration
     */
    public int getGridIndex() {
        return mGridIndex;
    }

    public void setGridIndex(int gridIndex) {
        mGridIndex = gridIndex;
    }

    /**
     * Returns application context
     *
     * @return application context
     */
    @Override
    public Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * Called when activity containing ad is suspended.
     *
     * @param activity activity through which we can get context.
     */
    public void onPause(Activity activity) {
    }

    /**
     * Called when activity containing ad is restored.
     *
     * @param activity activity through which we can get context.
     */
    public void onResume(Activity activity) {
    }

    /**
     * Called when the activity containing the ad is destroyed. Does nothing by default.
     */
    public void onDestroy() {
    }

    /**
     * @return true when the network can't serve this adapter now, so the waterfall passes it by
     */
    public boolean skipRequest() {
        return false;
    }

    /**
     * Hides the ad. Does nothing by default.
     */
    public void hide() {
    }

    /**
     * Returns ad type that adapter can display.
     *
     * @return ad type
     */
    public O7AdType getAdType() {
        return mAdType;
    }

    /**
     * Whether IBA filters should be forced during a fetch run.
     *
     * @return true to force IBA filters, false by default
     */
    @Override
    public boolean isForceIBAFilters() {
        return false;
    }

    /**
     * Sets override timeout seconds
     *
     * @param timeoutSeconds override timeout seconds for current session.
     */
    public void setTimeoutOverride(int timeoutSeconds) {
        this.mTimeoutSeconds = timeoutSeconds;
    }

    @Override
    public String toString() {
        return "BaseAdapter{" +
                "name='" + mGridName + '\'' +
                ", adType=" + mAdType +
                '}';
    }

    /**
     * Posted to the UI handler so the callback always runs on that thread; the callback is read
     * when the runnable runs, not when this is called.
     */
    public void softPause() {

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {

                mLogger.warning(getName() + " softPause called, mAdopenCloseCallback is null = " + (mAdOpenCloseCallback == null));

                if (mAdOpenCloseCallback != null) {
                    mAdOpenCloseCallback.softPause(new O7AdInfo(getAdType(), BaseAdapter.this));
                }

            }
        });
    }

    public void softResume() {

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {

                mLogger.warning(getName() + " softResume called, mAdopenCloseCallback is null = " + (mAdOpenCloseCallback == null));

                if (mAdOpenCloseCallback != null) {
                    mAdOpenCloseCallback.softResume(new O7AdInfo(getAdType(), BaseAdapter.this));
                }

            }
        });
    }

    /**
     * Provider callbacks may arrive on any thread, so the counter check and listener calls run on
     * the UI handler. A success after a timeout finds the counter at -1 and is dropped, so the
     * selector sees only one outcome per fetch.
     */
    public void onAdLoadSuccess() {

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mOperationCountGuard.decrementAndGet() == 0) {

                    mLogger.debug(getName() + " Load success");

                    // mFetchCallback is set only by an accepted fetch, so this relies on fetch
                    // having been called first.
                    mFetchCallback.adLoadSuccess(getName());

                    if (mEventHandler != null) {
                        mEventHandler.onAdLoadSuccessCalled(BaseAdapter.this);
                    }

                    if (mAdSummaryEventHandler != null) {
                        mAdSummaryEventHandler.onLoad(getAdType(), getName());
                    }

                }
                else {
                    mLogger.warning(getName() + " Got callback after timeout has been reached. Doing nothing. Operation call count is: " + mOperationCountGuard.get());
                }

            }
        });

    }

    /**
     * Same single-outcome rule as onAdLoadSuccess; a failure arriving after timeout or after a
     * success is logged and dropped.
     */
    public void onAdLoadFailed(final O7LoadStatus failReason) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mOperationCountGuard.decrementAndGet() == 0) {
                    mLogger.warning(getName() + " Load failed");
                    mFetchCallback.adLoadFailed(getName());

                    if (mEventHandler != null) {
                        mEventHandler.onAdLoadFailCalled(BaseAdapter.this, failReason);
                    }
                }
                else {
                    mLogger.warning(getName() + " Got callback after timeout has been reached. Doing nothing. Operation call count is: " + mOperationCountGuard.get());
                }

            }
        });
    }

    /**
     * Show events are reported only while a show callback is registered; without one, no event
     * handler or summary events are sent either.
     */
    public void onAdShowSuccess() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdOpenCloseCallback != null) {
                    mAdOpenCloseCallback.onAdShown(BaseAdapter.this);

                    if (mEventHandler != null) {
                        mEventHandler.onAdShowSuccessCalled(BaseAdapter.this);
                    }

                    if (mAdSummaryEventHandler != null) {
                        mAdSummaryEventHandler.onImpression(getAdType(), getName());
                    }

                }
                else {
                    mLogger.warning(getName() + " Got callback from ad provider but no listener is registered. Doing nothing");
                }

            }
        });
    }

    public void onAdShowFail() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdOpenCloseCallback != null) {
                    mAdOpenCloseCallback.onAdShownFail(getAdType());

                    if (mEventHandler != null) {
                        mEventHandler.onAdShowFailCalled(BaseAdapter.this);
                    }
                }
                else {
                    mLogger.warning(getName() + " Got callback from ad provider but no listener is registered. Doing nothing");
                }

            }
        });
    }

    public void onAdClicked() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdOpenCloseCallback != null) {

                    mAdOpenCloseCallback.onAdClicked(BaseAdapter.this);

                    if (mEventHandler != null) {
                        mEventHandler.onAdClickCalled(BaseAdapter.this);
                    }

                    if (mAdSummaryEventHandler != null) {
                        mAdSummaryEventHandler.onClick(getAdType(), getName());
                    }

                }
                else {
                    mLogger.warning(getName() + " Got callback from ad provider but no listener is registered. Doing nothing");
                }
            }
        });
    }

    /**
     * Sets adapter to IBA mode
     *
     * @param appWallLibName {@link AdNetworkName} value to set as the adapter's network name
     * @return current adapter, in order for calls to be chained
     */
    public BaseAdapter enableIBAMode(AdNetworkName appWallLibName) {
        mIBAMode = true;

        // Append age suffix to the logger tag
        mLogger.setTagSuffix("-13plus");

        setNetworkName(appWallLibName);
        return this;
    }

    /**
     * Used to determine whether adapter is in IBA mode
     *
     * @return true if adapter is to be run in IBA mode or false otherwise
     */
    @Override
    public boolean isIBAMode() {
        return mIBAMode;
    }

    public void setAgeGateInfo(AgeGateInfo ageGateInfo) {
        mAgeGateInfo = ageGateInfo;
    }

    @Override
    public AgeGateInfo getAgeGateInfo() {
        return mAgeGateInfo;
    }

    public void setTestMode(boolean testMode) {
        mIsTestMode = testMode;
    }

    @Override
    public boolean isTestMode() {
        return mIsTestMode;
    }

    public void setDebugMode(boolean debugMode) {
        mIsDebugMode = debugMode;
    }

    @Override
    public boolean isDebugMode() {
        return mIsDebugMode;
    }

    /**
     * Reward summary and the global video-complete callback fire only for rewarded closes, and
     * only when a show callback is registered.
     */
    public void onAdClosed(final boolean rewarded) {

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mAdOpenCloseCallback != null) {

                    mAdOpenCloseCallback.onAdClosed(BaseAdapter.this, rewarded);

                    if (mEventHandler != null) {
                        mEventHandler.onAdClosedCalled(BaseAdapter.this, rewarded);
                    }

                    if (rewarded) {

                        if (mAdSummaryEventHandler != null) {
                            mAdSummaryEventHandler.onReward(getAdType(), getName());
                        }

                        if (O7VideoCompleteCallback.getVideoCompleteCallback() != null) {
                            O7VideoCompleteCallback.getVideoCompleteCallback().onVideoCompleted(BaseAdapter.this);
                        }

                    }
                }
                else {
                    mLogger.warning(getName() + " Got callback from ad provider but no listener is registered. Doing nothing");
                }

            }
        });
    }

    public int getFingerPrint() {
        return mFingerprint;
    }

    public BaseAdapter setFingerPrint(int id) {

        mFingerprint = id;
        return this;

    }

    public FingerprintPayload getPayload() {
        return mPayload;
    }

    public void setTimestampAndPayload() {
        mPayload = new FingerprintPayload();
    }

    public void clearTimestampAndPayload() {
        mPayload = null;
    }

    /**
     * An empty or null string clears the params so the next getGridParams call builds defaults. On
     * a parse error the previous params are kept. The target class comes from the current params,
     * so defaults may be created first.
     */
    public void setGridParams(String paramsString) {
        try {
            if (paramsString != null && !paramsString.equals("")) {
                mGridParams = Util.JSONStringToObj(paramsString, getGridParams().getClass());
            }
            else {
                mGridParams = null;
            }

            mLogger.debug("Setting dynamic grid params for " + toString() + " " + mGridParams);
        }
        catch (IOException e) {
            mLogger.error(TAG, "Error in setting dynamic grid params for " + toString() + " " + paramsString, e);
        }
    }

    /**
     * Returns grid params object.
     *
     * @return grid params object
     */
    public T getGridParams() {
        // Lazily builds defaults, so this returns non-null unless newGridParams returns null.
        if (mGridParams == null) {
            // if not set use default one
            mGridParams = newGridParams();
        }

        return (T) mGridParams;
    }

    /**
     * Defined by adapter implementation it should return new grid params object.
     */
    protected abstract T newGridParams();

    /**
     * Forcibly ends any pending load cycle so the next fetch is accepted; it must not be called on
     * the UI thread.
     */
    public void resetOperationCount() {

        Util.ensureNotUiThread();

        mOperationCountGuard.set(0);

    }

    @Override
    public AdNetworkName getNetworkName() {
        return networkName;
    }

    public BaseAdapter setNetworkName(AdNetworkName adNetworkName) {
        networkName = adNetworkName;
        return this;
    }

    /**
     * Set age limit for ad provider.
     *
     * @param ageLimit age limit
     */
    public void setAdProviderAgeLimit(int ageLimit) {
        adProviderAgeLimit = ageLimit;
    }

    /**
     * Get age limit for ad provider.
     *
     * @return age limit or -1 if no limit
     */
    public int getAdProviderAgeLimit() {
        return adProviderAgeLimit;
    }

    public abstract static class GridParams implements NonObfuscatable {

        @Override
        public String toString() {
            return getClass().getName() + "{" + getParams() + "}@" + hashCode();
        }

        protected String getParams() {
            return "";
        }
    }

    /**
     * Reflection failures are swallowed and count as null, so an inaccessible field fails
     * checkGridParams.
     */
    private boolean isGridParamsNull(GridParams gridParams, Field field) {

        boolean isNull = true;

        try {

            // A field that can't be read is treated as null
            if (field.get(gridParams) != null) {
                isNull = false;
            }

        }
        catch (Exception e) {
        }

        return isNull;
    }

    /**
     * Only public fields, including inherited ones, are checked. The first null stops the scan and
     * is the only one logged. Returns true when there are no public fields.
     */
    public boolean checkGridParams() {

        boolean gridParamsAvailable = true;

        T gridParams = getGridParams();

        if (gridParams != null) {

            Field[] fields = gridParams
                    .getClass()
                    .getFields();

            for (Field field : fields) {
                if (isGridParamsNull(gridParams, field)) {

                    getLogger().error("Grid parameter with the name '" + field.getName() + "' for provider " + getName() + " is null. Please check BE configuration!");

                    gridParamsAvailable = false;

                    break;

                }
            }

        }

        return gridParamsAvailable;
    }

    public O7ShowFailStatus getShowStatus() {
        // Falls back to OTHER when no specific show failure status has been set.
        return mShowStatus == null ? O7ShowFailStatus.OTHER : mShowStatus;
    }

    public void setShowFailStatus(O7ShowFailStatus showStatus) {
        mShowStatus = showStatus;
    }

    public void setAdSummaryEventHandler(AdSummaryEventHandler adSummaryEventHandler) {
        mAdSummaryEventHandler = adSummaryEventHandler;
    }

}
