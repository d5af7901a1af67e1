/*
 * Narrows BaseEventHandler for game-ad formats. showCalled and onVpaidFailedCalled throw, the
 * one-argument show-fail callback delegates with reason "unknown", and timeouts are reported as
 * load failures with TIMEOUT status. It adds discard, fetch-stopped and reason-carrying show-fail
 * callbacks, all left to subclasses.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;

public abstract class GameAdsBaseEventHandler extends BaseEventHandler{

    public GameAdsBaseEventHandler(final O7EventLogger eventLogger) {
        super(eventLogger);
    }

    /**
     * Throws on every call, so code driving these handlers must not invoke showCalled.
     */
    @Override
    @Deprecated
    public void showCalled(BaseAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public abstract void fetchCalled(BaseAdapter adapter);

    @Override
    public abstract void onAdLoadSuccessCalled(BaseAdapter adapter);

    @Override
    public abstract void onAdLoadFailCalled(BaseAdapter adapter, O7LoadStatus status);

    @Override
    public abstract void onAdShowSuccessCalled(BaseAdapter adapter);

    /**
     * Delegates to the reason-taking overload, so subclasses implement a single show-fail path;
     * reason is logged as "unknown".
     */
    @Override
    @Deprecated
    public void onAdShowFailCalled(BaseAdapter adapter) {
        onAdShowFailCalled(adapter, "unknown");
    }

    public abstract void onAdShowFailCalled(BaseAdapter adapter, String reason);

    @Override
    public abstract void onAdClosedCalled(BaseAdapter adapter, boolean isRewarded);

    @Override
    public abstract void onAdClickCalled(BaseAdapter adapter);

    /**
     * Routes through onAdLoadFailCalled, so a timeout produces the subclass's load-fail event with
     * TIMEOUT status rather than an event of its own.
     */
    @Override
    @Deprecated
    public void timeoutCalled(BaseAdapter adapter) {
        onAdLoadFailCalled(adapter, O7LoadStatus.TIMEOUT);
    }

    @Override
    public abstract void onWaterfallStarted();

    @Override
    public abstract void onSkipped(BaseAdapter adapter, AdapterSkipReason adapterSkipReason);

    public abstract void onAdDiscardedCalled(BaseAdapter adapter, String reason);

    public abstract void onAdFetchStoppedCalled(BaseAdapter adapter, String reason);

    /**
     * Throws UnsupportedOperationException, like showCalled.
     */
    @Override
    @Deprecated
    public void onVpaidFailedCalled(BaseAdapter adapter){
        throw new UnsupportedOperationException();
    }

}
