/*
 * Drives an inline banner through fetch, show, click and close, passing the network work to
 * subclasses through doFetch, doShow and doClick. Each step is reported to an
 * InlineBannerEventHandler when one is set, and only logged when none is. fetch and
 * onFetchComplete share isFetching under fetchLock, so only one request runs at a time unless the
 * running one is older than timeoutMs. On success a completed fetch forwards ad info to the
 * GameAdCallback given to setup, and on no fill it posts a delayed retry of fetch. The timestamps
 * of the last request, result and show feed the elapsed-time getters.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.events.InlineBannerEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.nativeads.GameAdCallback;
import com.ixtenix.ads.nativeads.GameAdFetchResult;
import com.ixtenix.ads.nativeads.GameAdsInfo;
import com.ixtenix.funnetworks.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class InlineBannerAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    private static final String TAG = "InlineBannerAdapter";

    /**
     * True from the start of a request until onFetchComplete; after construction it is read and
     * written only while fetchLock is held.
     */
    private boolean isFetching;
    /**
     * Delay in milliseconds before the automatic refetch after a no-fill result; defaults to 4000
     * and is set in seconds through setRetryTime.
     */
    private long retryTime;
    /**
     * Age in milliseconds after which a request that is still pending no longer blocks a new
     * fetch; defaults to 30000.
     */
    private long timeoutMs;

    private long requestStartTime;
    private long loadedTime;
    private long showStartTime;

    private InlineBannerEventHandler eventHandler;
    private GameAdCallback gameAdCallback;

    /**
     * fetchLock guards the fetch state that fetch shares with onFetchComplete; because it is
     * reentrant, a subclass can report completion synchronously from inside doFetch on the same
     * thread.
     */
    private Lock fetchLock;
    private Lock showLock;
    private Lock clickLock;

    public InlineBannerAdapter(Context context, String id, O7AdType adType) {
        super(context, id, adType);
        isFetching = false;
        retryTime = 4000;
        timeoutMs = 30000;

        fetchLock = new ReentrantLock();
        showLock = new ReentrantLock();
        clickLock = new ReentrantLock();
    }

    protected abstract void doFetch(Activity activity, String inlineBannerId);

    protected abstract void doShow(Activity activity, String inlineBannerId);

    protected abstract void doClick(Activity activity, String inlineBannerId);

    public void setup(Activity activity, GameAdCallback gameAdCallback) {
        this.gameAdCallback = gameAdCallback;
    }

    public void fetch(final Activity activity, final String inlineBannerId) {
        fetchLock.lock();
        try {
            // A stale request is abandoned: with the default 30000 ms, a fetch 31000 ms after the
            // last request start exceeds the limit and starts anew, while one 10000 ms after it is
            // ignored.
            if (isFetching && getLoadTimeMs() > timeoutMs) {
                isFetching = false;
            }

            if (!isFetching) {
                isFetching = true;
                requestStartTime = System.currentTimeMillis();

                // fetchCalled is reported only after doFetch returns, so a result that doFetch
                // delivers synchronously reaches the handler before it.
                doFetch(activity, inlineBannerId);
                if (eventHandler != null) {
                    eventHandler.fetchCalled(this);
                } else {
                    Log.w(TAG, "Inline Banner fetch called but no Event Handler is set, do nothing, inline banner id: " + inlineBannerId);
                }
            } else {
                Log.w(TAG, "Inline Banner is still fetch, ignore this fetching ");
            }
        } finally {
            fetchLock.unlock();
        }
    }

    public void show(Activity activity, String inlineBannerId) {
        // Concurrent shows wait for each other rather than being dropped; success is reported as
        // soon as doShow returns, and showStartTime feeds getShowTimeMs.
        showLock.lock();
        try {
            showStartTime = System.currentTimeMillis();

            doShow(activity, inlineBannerId);
            if (eventHandler != null) {
                eventHandler.onAdShowSuccessCalled(this);
            } else {
                Log.w(TAG, "Inline Banner show called but no Event Handler is set, do nothing, inline banner id: " + inlineBannerId);
            }
        } finally {
            showLock.unlock();
        }
    }

    /**
     * Reports a failed show without touching showStartTime or any lock.
     */
    public void showFail(String inlineBannerId, String errorMsg) {
        if (eventHandler != null) {
            eventHandler.onAdShowFailCalled(this, errorMsg);
        } else {
            Log.w(TAG, "Inline Banner show failed but no Event Handler is set, inline banner id: "
                    + inlineBannerId + " reason: " + errorMsg);
        }

    }

    public void click(Activity activity, String inlineBannerId) {
        // tryLock drops a click that arrives while another click is still being handled, with no
        // log, so overlapping taps report one click at a time.
        if (clickLock.tryLock()) {
            try {
                doClick(activity, inlineBannerId);

                if (eventHandler != null) {
                    eventHandler.onAdClickCalled(this);
                } else {
                    Log.w(TAG, "Inline Banner clicked but no Event Handler is set, inline banner id: " + inlineBannerId);
                }
            } finally {
                clickLock.unlock();
            }
        }
    }

    public void close(Activity activity, String inlineBannerId, boolean closingAppIsForeground) {
        if (eventHandler != null) {
            eventHandler.onAdClosedCalled(this, closingAppIsForeground);
        } else {
            Log.w(TAG, "Inline Banner closed but no Event Handler is set, inline banner id: " + inlineBannerId);
        }
    }

    /**
     * Reaches the handler as a close with closingAppIsForeground false, the same event that close
     * sends.
     */
    public void disappear(Activity activity, String inlineBannerId) {
        if (eventHandler != null) {
            eventHandler.onAdClosedCalled(this, false);
        } else {
            Log.w(TAG, "Inline Banner disappeared but no Event Handler is set, inline banner id: " + inlineBannerId);
        }
    }

    public void onFetchComplete(final Activity activity, GameAdFetchResult fetchResult, final GameAdsInfo gameAdsInfo) {

        // Holding fetchLock makes the isFetching reset atomic with respect to fetch; loadedTime is
        // set for every result, not just LOADED, so getStoredTimeMs counts from the last result of
        // any kind.
        fetchLock.lock();
        try {
            isFetching = false;
            loadedTime = System.currentTimeMillis();
            if (fetchResult == GameAdFetchResult.LOADED) {
                Log.i(TAG, "Fetch Ads complete, forward Native Ads info to Game");
                // Relies on setup having supplied gameAdCallback before a LOADED result arrives.
                gameAdCallback.forwardAdsInfo(gameAdsInfo);
            } else if (fetchResult == GameAdFetchResult.NO_FILL) {
                Log.i(TAG, "Fetch Ads no fill, will try to fetch again after " + retryTime + " ms");
                // The retry calls fetch again after retryTime (4000 ms by default), using the id
                // taken from gameAdsInfo; ERROR, TIME_OUT and OTHER results are not retried here.
                // The Handler binds to the calling thread's Looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetch(activity, gameAdsInfo.id);
                    }
                }, retryTime);
            }

            if (eventHandler != null) {
                // Each GameAdFetchResult maps to the O7LoadStatus of the same meaning, with
                // TIME_OUT becoming TIMEOUT; only LOADED counts as success.
                switch (fetchResult) {
                    case ERROR:
                        eventHandler.onAdLoadFailCalled(this, O7LoadStatus.ERROR);
                        break;
                    case TIME_OUT:
                        eventHandler.onAdLoadFailCalled(this, O7LoadStatus.TIMEOUT);
                        break;
                    case NO_FILL:
                        eventHandler.onAdLoadFailCalled(this, O7LoadStatus.NO_FILL);
                        break;
                    case LOADED:
                        eventHandler.onAdLoadSuccessCalled(this);
                        break;
                    case OTHER:
                        eventHandler.onAdLoadFailCalled(this, O7LoadStatus.OTHER);
                        break;
                }
            } else {
                Log.w(TAG, "Fetch already have result but EventHandler is no set," +
                        "fetch result event was not fire, fetch result: " + fetchResult);
            }
        } finally {
            fetchLock.unlock();
        }
    }

    /**
     * The overloads without an id do nothing here; callers must use fetch and show with an inline
     * banner id.
     */
    @Deprecated
    @Override
    public void fetch(Activity activity) {
        // Not use next gen ads fetch
    }

    @Deprecated
    @Override
    public void show(Activity activity) {
        // Not use next gen ads show
    }

    /**
     * Converts seconds to milliseconds, e.g. 5 becomes 5000; it applies to retries scheduled after
     * the call.
     */
    public void setRetryTime(long retryTimeInSeconds) {
        this.retryTime = retryTimeInSeconds * 1000;
    }

    /**
     * Also converts seconds to milliseconds; the new value is used by the staleness check in the
     * next fetch call.
     */
    public void setTimeoutMs(long timeoutInSeconds) {
        this.timeoutMs = timeoutInSeconds * 1000;
    }

    @Override
    public long getLoadTimeMs() {
        // Before any fetch, requestStartTime is 0, so this returns the current epoch time in
        // milliseconds.
        return System.currentTimeMillis() - requestStartTime;
    }

    @Override
    public long getStoredTimeMs() {
        return System.currentTimeMillis() - loadedTime;
    }

    @Override
    public long getShowTimeMs() {
        return System.currentTimeMillis() - showStartTime;
    }

    @Override
    public void setEventHandler(BaseEventHandler eventHandler) {
        // Any other handler type is refused, and the previously set handler, if any, stays in
        // place.
        if (eventHandler instanceof InlineBannerEventHandler) {
            this.eventHandler = (InlineBannerEventHandler) eventHandler;
        } else {
            Log.w(TAG, "Unsupport EventHandler set in InlineBannerAdapter,Event Handler won't set");
        }
    }
}
