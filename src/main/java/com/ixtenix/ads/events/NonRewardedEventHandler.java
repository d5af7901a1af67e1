/*
 * Maps interstitial adapter callbacks to INTERSTITIAL_* events and extends BaseEventHandler
 * directly, so it implements showCalled, timeoutCalled and onVpaidFailedCalled itself. showCalled
 * and onVpaidFailedCalled do nothing. timeoutCalled logs a load failure with TIMEOUT in P5.
 * Successful and failed shows each log two events. Slots follow P1 carrier, P2 provider identifier
 * and P4 grid index, with P3 for timing and P5 for status, reason or placement.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.events.enums.O7EventParamType;
import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.utils.CarrierUtil;

public class NonRewardedEventHandler extends BaseEventHandler {

    private static final String TAG = NonRewardedEventHandler.class.getSimpleName();

    public NonRewardedEventHandler(final O7EventLogger eventLogger) {
        super(eventLogger);
    }

    @Override
    public void fetchCalled(BaseAdapter adapter) {
        logEvent(O7EventType.INTERSTITIAL_REQUESTED, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex()),
                getEventLogger()
        );
    }

    @Override
    public void onAdLoadSuccessCalled(BaseAdapter adapter) {
        logEvent(O7EventType.INTERSTITIAL_LOADED, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, "" + adapter.getLoadTimeMs())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex()),
                getEventLogger()
        );
    }

    @Override
    public void onAdLoadFailCalled(BaseAdapter adapter, O7LoadStatus status) {
        logEvent(O7EventType.INTERSTITIAL_LOAD_FAILED, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, "" + adapter.getLoadTimeMs())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex())
                        .addParam(O7EventParamType.P5, status),
                getEventLogger()
        );
    }

    @Override
    public void onAdShowSuccessCalled(BaseAdapter adapter) {
        logEvent(O7EventType.INTERSTITIAL_SHOWN, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex())
                        .addParam(O7EventParamType.P5, adapter.getPlacementId()),
                getEventLogger()
        );
        // The only event in this handler logged with userBehaviour true; its params match the
        // first event.
        logEvent(O7EventType.INTERSTITIAL_SHOWN_ADS_SHOW, true,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex())
                        .addParam(O7EventParamType.P5, adapter.getPlacementId()),
                getEventLogger()
        );
    }

    @Override
    public void onAdShowFailCalled(BaseAdapter adapter) {
        logEvent(O7EventType.INTERSTITIAL_SHOW_FAILED, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex()),
                getEventLogger()
        );

        logEvent(O7EventType.INTERSTITIAL_FAILED, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex()),
                getEventLogger()
        );
    }

    @Override
    public void onAdClickCalled(BaseAdapter adapter) {
        logEvent(O7EventType.INTERSTITIAL_CLICKED, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, "" + adapter.getShowTimeMs())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex()),
                getEventLogger()
        );
    }

    @Override
    public void onAdClosedCalled(BaseAdapter adapter, boolean isRewarded) {
        logEvent(O7EventType.INTERSTITIAL_CLOSED, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, "" + adapter.getShowTimeMs())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex()),
                getEventLogger()
        );
    }

    @Override
    public void onWaterfallStarted() {
        logEvent(O7EventType.INTERSTITIAL_WATERFALL_STARTED, false,
                new O7EventParams(),
                getEventLogger());
    }

    @Override
    public void onSkipped(final BaseAdapter adapter, final AdapterSkipReason reason) {
        logEvent(O7EventType.INTERSTITIAL_REQUEST_SKIPPED, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex())
                        .addParam(O7EventParamType.P5, reason.toString()),
                getEventLogger()
        );
    }

    @Override
    public void showCalled(BaseAdapter adapter) {
        //do nothing
    }

    @Override
    public void timeoutCalled(BaseAdapter adapter) {
        logEvent(O7EventType.INTERSTITIAL_LOAD_FAILED, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, "" + adapter.getLoadTimeMs())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex())
                        .addParam(O7EventParamType.P5, O7LoadStatus.TIMEOUT.toString()),
                getEventLogger()
        );
    }

    @Override
    public void onVpaidFailedCalled(BaseAdapter adapter) {
        //do nothing
    }

}
