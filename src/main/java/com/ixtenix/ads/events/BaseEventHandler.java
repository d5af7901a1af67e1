/*
 * Base for handlers that turn adapter lifecycle callbacks (fetch, load, show, click, close, skip,
 * timeout, waterfall start) into analytics events. Subclasses build an O7EventParams and call
 * logEvent, passing the logger from getEventLogger. logEvent flattens the params into a string
 * array and forwards it to that logger. When the logger is null, it only writes a warning and
 * drops the event.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;

public abstract class BaseEventHandler {

    private static final String TAG = BaseEventHandler.class.getSimpleName();

    private O7AdsLogger mLogger;
    /**
     * Set once in the constructor and may be null, which logEvent tolerates.
     */
    private O7EventLogger eventLogger;

    public BaseEventHandler(final O7EventLogger eventLogger) {
        this.eventLogger = eventLogger;
        this.mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);
    }

    /**
     * Uses the logger passed in, not the field, so each call names its own target. Synchronized on
     * the handler, so concurrent callbacks log one at a time. aditionalData must be non-null
     * whenever eventLogger is non-null, since getParamsArray is called on it. A null eventLogger
     * drops the event with only a warning.
     */
    protected synchronized void logEvent(O7EventType type, boolean userBehaviour, O7EventParams aditionalData, O7EventLogger eventLogger) {
        if (eventLogger != null) {
            eventLogger.logEvent(type, userBehaviour, aditionalData.getParamsArray());
        } else {
            mLogger.warning("logEvent called but eventLogger not initialized. Doing nothing");
        }
    }

    public abstract void fetchCalled(BaseAdapter adapter);

    public abstract void onAdLoadSuccessCalled(BaseAdapter adapter);

    public abstract void onAdLoadFailCalled(BaseAdapter adapter, O7LoadStatus status);

    public abstract void onAdShowSuccessCalled(BaseAdapter adapter);

    public abstract void onAdShowFailCalled(BaseAdapter adapter);

    public abstract void onAdClosedCalled(BaseAdapter adapter, boolean isRewarded);

    public abstract void showCalled(BaseAdapter adapter);

    public abstract void timeoutCalled(BaseAdapter adapter);

    public abstract void onAdClickCalled(BaseAdapter adapter);

    public abstract void onVpaidFailedCalled(BaseAdapter adapter);

    public abstract void onWaterfallStarted();

    public abstract void onSkipped(BaseAdapter adapter, AdapterSkipReason adapterSkipReason);

    /**
     * Returns exactly what the constructor received, possibly null.
     */
    public O7EventLogger getEventLogger() {
        return eventLogger;
    }

}
