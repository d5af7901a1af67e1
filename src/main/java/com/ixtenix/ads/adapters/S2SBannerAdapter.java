/*
 * Loads a banner in two stages. fetch starts a worker thread that asks the template provider for
 * template content on a separate handler thread, then blocks on a condition until that content
 * arrives or a timeout ends. Once content arrives, a JS bridge executes the template. The ad
 * response comes back through setAdResponseAndType, which for MRAID builds a presenter and loads
 * it on the UI handler. Load failures reach the base class at most once per fetch, guarded by a
 * flag that fetch resets.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.ixtenix.ads.barcode.FingerprintPayload;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.s2s.O7S2SAdType;
import com.ixtenix.ads.s2s.S2SAdapterEventCallback;
import com.ixtenix.ads.s2s.javascript.S2SBannerJSBridgeImpl;
import com.ixtenix.ads.s2s.javascript.S2SBaseJSBridgeImpl;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBannerJSBridge;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBaseAdapterJSInfoProvider;
import com.ixtenix.ads.s2s.presenters.MRAIDPresenterImpl;
import com.ixtenix.ads.s2s.presenters.interfaces.MRAIDPresenter;
import com.ixtenix.ads.s2s.utils.S2STemplateProviderCallback;
import com.ixtenix.ads.s2s.utils.S2STemplateProviderImpl;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.ads.utils.s2s.S2SUtil;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class S2SBannerAdapter extends BannerAdapter<S2SBannerAdapter.GridParams>
        implements S2SBaseAdapterJSInfoProvider, S2SAdapterEventCallback,
        S2STemplateProviderCallback {

    /**
     * Wait limit in milliseconds for template content in fetch, so 10000 gives ten seconds.
     */
    private static long AD_REFRESH_TIMEOUT = 10000;
    /**
     * Replaced on every fetch and read on the UI handler when the presenter loads, so a destroyed
     * activity can be collected meanwhile.
     */
    private WeakReference<Activity> activityWeakReference;
    private MRAIDPresenter mraidPresenter;
    private BaseConfig config;
    private DeviceSizeProvider deviceSizeProvider;
    private String templateName;
    private String gridParams;
    private String gridName;
    private S2STemplateProviderImpl templateProvider;
    private Handler templateProviderHandler;
    private Handler uiHandler;
    private String templateContent;
    private S2SBannerJSBridge javascriptBridge;
    private O7S2SAdType s2sAdType;

    /**
     * This lock and its condition hand template content from provideTemplateContent to the waiting
     * fetch worker thread.
     */
    Lock dLock = new ReentrantLock();
    Condition dCond = dLock.newCondition();
    /**
     * Serializes setAdResponseAndType so two responses cannot build presenters at the same time.
     */
    Lock pLock = new ReentrantLock();
    private boolean adShowFailedCalled = false;
    /**
     * Set by the first adLoadFailed of a fetch so later failures in the same attempt are not
     * reported again.
     */
    private boolean adLoadFailedCalled = false;

    public S2SBannerAdapter(Context context, String provider, O7AdType adType,
                            Handler uiHandler, String templateName, BaseConfig config,
                            DeviceSizeProvider deviceSizeProvider) {
        super(context, provider, adType);
        getLogger().debug("provider = " + provider + "  adType = " + adType.toString());
        // The provider gets this adapter as its callback and delivers results through
        // provideTemplateContent.
        this.templateProvider = new S2STemplateProviderImpl(this, config, adType);
        this.uiHandler = uiHandler;
        // A dedicated handler keeps template retrieval off the fetch worker thread, which is
        // blocked while it waits.
        this.templateProviderHandler =
                HandlerFactory.createHandler(provider + "_templateProvider_handler");
        this.config = config;
        this.deviceSizeProvider = deviceSizeProvider;
        this.gridName = provider;
        this.templateName = templateName;
        this.s2sAdType = O7S2SAdType.BANNER;
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        activityWeakReference = new WeakReference<Activity>(activity);
        // Both guard flags and the fingerprint payload are reset so each fetch reports its own
        // outcome.
        adShowFailedCalled = false;
        adLoadFailedCalled = false;
        clearTimestampAndPayload();
        // A separate thread is used because waiting on the condition blocks for up to the timeout.
        new Thread() {
            public void run() {
                // The lock is held before posting, so provideTemplateContent, which also takes
                // dLock, cannot signal until await has released it. This means the signal cannot
                // be missed.
                dLock.lock();
                try {
                    templateProviderHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getLogger().debug("provide template");
                            templateProvider.getTemplateContent(
                                    templateName, activity.getApplicationContext(),
                                    S2SBannerAdapter.this, isDebugMode());
                        }
                    });
                    // wait until the template provider delivers the content or the timeout expires
                    if (!dCond.await(AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                        // await returns false when the ten seconds pass with no signal.
                        adLoadFailed("Template download error", O7LoadStatus.TIMEOUT);
                    } else {
                        // A signal that carries null content is reported as OTHER, not TIMEOUT.
                        if (templateContent == null) {
                            adLoadFailed("Template content null", O7LoadStatus.OTHER);
                        } else {
                            // The adapter is passed twice, as the JS info provider and as the
                            // event callback.
                            javascriptBridge = new S2SBannerJSBridgeImpl(
                                    S2SBannerAdapter.this, S2SBannerAdapter.this,
                                    uiHandler, config, activity.getApplicationContext(),
                                    deviceSizeProvider);
                            javascriptBridge.execJS(
                                    activity.getApplicationContext(), templateContent);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Releasing here also lets any late provideTemplateContent call proceed.
                    dLock.unlock();
                }
            }
        }.start();
    }

    @Override
    public void adShown() {
        getLogger().debug("adShowSuccess");
    }

    @Override
    public void adShowFailed(String description) {
    }

    @Override
    public void adLoadFailed(String description, O7LoadStatus loadStatus) {
        getLogger().debug("adLoadFailed = " + description + " adLoadFailedCalled = "
                + adLoadFailedCalled);
        if (!adLoadFailedCalled) {
            adLoadFailedCalled = true;
            super.onAdLoadFailed(loadStatus);
        }
    }

    @Override
    public void adLoaded() {
        getLogger().debug("adLoaded");
        super.onAdLoadSuccess();
    }

    @Override
    public void adClosed(boolean timerClosed) {
        // Closes caused by a timer are not forwarded; only other closes call onAdClosed(false).
        if (!timerClosed) {
            getLogger().debug("adClosed");
            super.onAdClosed(false);
        }
    }

    @Override
    public void adClicked() {
        getLogger().debug("adClicked");
        super.onAdClicked();
        // The trackers and user agent come from the bridge, so this depends on the template having
        // been executed in fetch.
        S2SUtil.fireClickTrackers(
                javascriptBridge.getClickTrackers(), javascriptBridge.getUserAgent(), config);
    }

    @Override
    public void setJSFingerPrint(int unique) {
        setFingerPrint(unique);
    }

    @Override
    public FingerprintPayload getFingerprintPayload() {
        // The payload is built lazily; because fetch clears it, the first call after a fetch
        // creates a fresh timestamp and payload.
        FingerprintPayload payload = getPayload();
        if (payload == null) {
            setTimestampAndPayload();
            payload = getPayload();
        }
        return payload;
    }

    @Override
    public void setAdResponseAndType(final S2SBaseJSBridgeImpl.S2SResponseType responseType, final String responseValue) {
        pLock.lock();
        try {
            // If the base class has already timed out, a late response is turned into a load
            // failure rather than a presenter.
            if (isTimeoutCalled()) {
                adLoadFailed("timeout called", O7LoadStatus.OTHER);
            } else {
                if (responseType == S2SBaseJSBridgeImpl.S2SResponseType.MRAID) {
                    getLogger().debug("MRAID type");
                    // The presenter is built on the calling thread, but loadAd runs later on the
                    // UI handler.
                    mraidPresenter = new MRAIDPresenterImpl(responseValue, uiHandler,
                            javascriptBridge, this, config, deviceSizeProvider,
                            s2sAdType, isDebugMode(), false, getFingerprintPayload(),
                            getFingerPrint());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the activity has been collected, the load counts as a failure, as
                            // does a false result from loadAd.
                            Activity activity = activityWeakReference.get();
                            if (activity != null && mraidPresenter.loadAd(activity)) {
                                getLogger().debug("mraidCreated");
                                adLoaded();
                            } else {
                                adLoadFailed("Banner failed", O7LoadStatus.OTHER);
                            }
                        }
                    });
                } else {
                    // Only the MRAID response type is handled; every other type fails the load.
                    adLoadFailed("responseType not supported or null", O7LoadStatus.OTHER);
                }
            }
        } catch (Exception e) {
            // Any exception while building or posting is reported as a failure; adLoadFailed keeps
            // this to one report per fetch.
            adLoadFailed("Presenter creation failed", O7LoadStatus.OTHER);
        } finally {
            pLock.unlock();
        }
    }

    @Override
    public boolean isTestMode() {
        return super.isTestMode();
    }

    @Override
    public View getView() {
        getLogger().debug("getMraidView()");
        // The presenter exists only after an MRAID response has been handled.
        return mraidPresenter.getView();
    }

    @Override
    public void provideTemplateContent(String content) {
        dLock.lock();
        try {
            this.templateContent = content;
            // This wakes the fetch worker, whose await then returns true and reads
            // templateContent.
            dCond.signal();
        } catch (Exception e) {
        } finally {
            dLock.unlock();
        }
    }

    @Override
    public String getPlacementId() {
        getLogger().debug("getPlacementId = " + gridParams);
        // The placement id is the same string stored by setGridParams.
        return gridParams;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void setGridParams(String selectedPlacementid) {
        getLogger().debug("setParams = " + selectedPlacementid);
        this.gridParams = selectedPlacementid;
    }

    @Override
    public String getParams() {
        getLogger().debug("getParams = " + gridParams);
        return gridParams;
    }

    @Override
    public Activity getWeakReferenceActivity() {
        return activityWeakReference.get();
    }

    /**
     * Adds no fields to the base grid params; it gives this adapter its own type parameter.
     */
    public static class GridParams extends BaseAdapter.GridParams
            implements NonObfuscatable {
    }
}
