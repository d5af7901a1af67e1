/*
 * Maps each inline banner callback to an INLINE_* event logged as non-user behaviour. Every event
 * except waterfall start carries the carrier as P1. All but fetch-stopped add the provider
 * identifier as P2 and the grid index as P4. P3 holds a time whose source differs by callback
 * (load, show or stored time), and P5 holds a status, reason or placement ID. Params are added in
 * slot order, which O7EventParams keeps when flattening.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.events.enums.O7EventParamType;
import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.utils.CarrierUtil;

public class InlineBannerEventHandler extends GameAdsBaseEventHandler {

    public InlineBannerEventHandler(O7EventLogger eventLogger) {
        super(eventLogger);
    }

    @Override
    public void fetchCalled(final BaseAdapter adapter) {
        logEvent(O7EventType.INLINE_REQUESTED, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex()),
                getEventLogger()
        );
    }

    @Override
    public void onAdLoadSuccessCalled(BaseAdapter adapter) {
        logEvent(O7EventType.INLINE_LOADED, false,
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
        logEvent(O7EventType.INLINE_LOAD_FAIL, false,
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
    public void onAdClickCalled(BaseAdapter adapter) {
        logEvent(O7EventType.INLINE_CLICKED, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, "" + adapter.getShowTimeMs())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex()),
                getEventLogger()
        );
    }

    @Override
    public void onSkipped(final BaseAdapter adapter, final AdapterSkipReason reason) {
        logEvent(O7EventType.INLINE_REQUEST_SKIPPED, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex())
                        .addParam(O7EventParamType.P5, "" + reason),
                getEventLogger()
        );
    }

    @Override
    public void onAdShowFailCalled(BaseAdapter adapter, final String reason) {
        logEvent(O7EventType.INLINE_SHOW_FAIL, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex())
                        .addParam(O7EventParamType.P5, "" + reason),
                getEventLogger()
        );
    }

    @Override
    public void onAdShowSuccessCalled(BaseAdapter adapter) {
        logEvent(O7EventType.INLINE_SHOW_ADS, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, "" + adapter.getStoredTimeMs())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex())
                        .addParam(O7EventParamType.P5, adapter.getPlacementId()),
                getEventLogger()
        );
        // Second event of the pair, INLINE_SHOW_ADS_SHOW, also flagged as non-user behaviour.
        logEvent(O7EventType.INLINE_SHOW_ADS_SHOW, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, "" + adapter.getStoredTimeMs())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex())
                        .addParam(O7EventParamType.P5, adapter.getPlacementId()),
                getEventLogger()
        );
    }

    @Override
    public void onAdClosedCalled(BaseAdapter adapter, boolean isRewarded) {
        logEvent(O7EventType.INLINE_CLOSED, false,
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
        logEvent(O7EventType.INLINE_WATERFALL_STARTED, false,
                new O7EventParams(),
                getEventLogger());
    }

    @Override
    public void onAdDiscardedCalled(final BaseAdapter adapter, final String reason) {
        logEvent(O7EventType.INLINE_DISCARD, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P2, adapter.getAdProviderBEIdentifier())
                        .addParam(O7EventParamType.P3, "" + adapter.getStoredTimeMs())
                        .addParam(O7EventParamType.P4, "" + adapter.getGridIndex())
                        .addParam(O7EventParamType.P5, reason),
                getEventLogger());
    }

    @Override
    public void onAdFetchStoppedCalled(final BaseAdapter adapter, final String reason) {
        logEvent(O7EventType.INLINE_FETCH_STOPPED, false,
                new O7EventParams()
                        .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(adapter.getApplicationContext()))
                        .addParam(O7EventParamType.P5, "" + reason),
                getEventLogger());
    }
}
