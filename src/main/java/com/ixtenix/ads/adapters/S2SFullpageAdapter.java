/*
 * Fetches and presents server-to-server full-page ads. fetch has the template loaded on a handler
 * of its own and waits for it under dLock/dCond, then runs it through a JavaScript bridge, which
 * hands the ad response back through setAdResponseAndType. That callback builds an MRAID or VAST
 * presenter, loads it into the weakly held activity and reports load success or failure to the
 * base adapter. show displays that presenter, or for video the next presenter in the VAST queue,
 * and a VAST ad may open an MRAID end card whose close is routed back through adClosed. pLock
 * serializes presenter creation, showing and end-card setup, and the two failed flags keep each
 * kind of failure from reaching the base class more than once per fetch.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.barcode.FingerprintPayload;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.configuration.ClipConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.s2s.O7S2SAdType;
import com.ixtenix.ads.s2s.S2SAdapterEventCallback;
import com.ixtenix.ads.s2s.javascript.S2SBaseJSBridgeImpl;
import com.ixtenix.ads.s2s.javascript.S2SFullpageJSBridgeImpl;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SFullpageAdapterJSInfoProvider;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SFullpageJSBridge;
import com.ixtenix.ads.s2s.presenters.MRAIDPresenterImpl;
import com.ixtenix.ads.s2s.presenters.VASTPresenterImpl;
import com.ixtenix.ads.s2s.presenters.interfaces.BasePresenter;
import com.ixtenix.ads.s2s.presenters.interfaces.MRAIDPresenter;
import com.ixtenix.ads.s2s.presenters.interfaces.SoftActionListener;
import com.ixtenix.ads.s2s.presenters.interfaces.VASTPresenter;
import com.ixtenix.ads.s2s.presenters.interfaces.VASTPresenterCallback;
import com.ixtenix.ads.s2s.presenters.vast.O7VASTAdActivity;
import com.ixtenix.ads.s2s.presenters.vast.interfaces.VASTCommunication;
import com.ixtenix.ads.s2s.utils.S2STemplateProviderCallback;
import com.ixtenix.ads.s2s.utils.S2STemplateProviderImpl;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.ads.utils.s2s.S2SUtil;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class S2SFullpageAdapter extends FullpageAdapter<S2SFullpageAdapter.GridParams>
        implements S2SFullpageAdapterJSInfoProvider,
                   VASTPresenterCallback,
                   S2STemplateProviderCallback,
                   S2SAdapterEventCallback,
                   SoftActionListener {

    private S2STemplateProviderImpl templateProvider;
    private Handler                 uiHandler;
    private Handler                 templateProviderHandler;

    /**
     * dLock and dCond pass the template from provideTemplateContent to the fetch thread. That
     * thread holds dLock from before it posts the request until await releases the lock, so a
     * reply that comes back early blocks on dLock and its signal cannot be lost.
     */
    Lock                dLock    = new ReentrantLock();
    Condition           dCond    = dLock.newCondition();
    /**
     * Guards basePresenter and the isVast/isEndCard switches across show, setAdResponseAndType and
     * the end-card setup on the UI handler.
     */
    Lock                pLock    = new ReentrantLock();
    private BasePresenter basePresenter;
    private S2SFullpageJSBridge javascriptBridge;
    private BaseConfig          config;
    private String              templateName;
    private boolean             isRewarded;
    private String              gridName;
    private String              gridParams;
    private String              clickUrl;
    private WeakReference<Activity> activityWeakReference;
    private String templateContent;

    /**
     * Both are reset in fetch and set on the first failure report, so later reports of the same
     * load or show become no-ops.
     */
    private boolean adShowFailedCalled = false;
    private boolean adLoadFailedCalled = false;
    private DeviceSizeProvider deviceSizeProvider;
    private O7S2SAdType s2SAdType;
    /**
     * isVast makes show take a presenter from the queue; isEndCard is true while an end card is up
     * and changes how shown, closed and clicked events are handled.
     */
    boolean isVast = false;
    boolean isEndCard = false;
    /**
     * These three come in through setters and are read when presenters are built, so they must be
     * set before the ad response arrives.
     */
    private boolean closeUponCompletion;
    private int closeButtonDelayedSeconds;

    MRAIDPresenter endCardPresenterInterface;
    /**
     * VAST presenters are queued by storePresenter and taken first-in first-out by show; every
     * access synchronizes on the queue object itself.
     */
    private Queue<VASTPresenter> vastPresenter = new LinkedList<>();


    public S2SFullpageAdapter(Context context, String provider, O7AdType adType, Handler uiHandler,
                              String templateName, BaseConfig config,
                              DeviceSizeProvider deviceSizeProvider) {
        super(context, provider, adType);

        getLogger().debug("provider = " + provider + "  adType = " + adType.toString());

        // The provider gets this adapter as its callback, so the template comes back through
        // provideTemplateContent.
        this.templateProvider = new S2STemplateProviderImpl(this, config, adType);
        this.templateProviderHandler = HandlerFactory.createHandler(provider + "_templateProvider_handler");
        this.uiHandler = uiHandler;
        this.config = config;
        this.gridName = provider;
        // Only REWARDED counts as rewarded; this picks the presenter ad types and is the argument
        // passed to onAdClosed.
        this.isRewarded = adType == O7AdType.REWARDED;
        this.templateName = templateName;
        this.deviceSizeProvider = deviceSizeProvider;
    }

    @Override
    public void setup(Activity context) {
        super.setup(context);
    }

    @Override
    public void fetch(final Activity activity) {

        getLogger().debug("fetch()");

        // Only a weak reference is kept, so if the activity is collected before the response
        // arrives, setAdResponseAndType reports a failed load.
        activityWeakReference = new WeakReference<>(activity);
        
        adShowFailedCalled = false;
        adLoadFailedCalled = false;

        clearTimestampAndPayload();

        // The blocking wait runs on a new thread, so fetch returns at once while the template wait
        // can last up to the full timeout.
        new Thread() {
            public void run() {

                dLock.lock();
                try {
                    templateProviderHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getLogger().debug("provide template");
                            templateProvider.getTemplateContent(templateName, activity.getApplicationContext(),
                                    S2SFullpageAdapter.this, isDebugMode());
                        }
                    });

                    // adLoadTimeout is in seconds and is converted here, so 10 becomes 10000 ms;
                    // await returns false when that time runs out without a signal.
                    boolean res = dCond.await(config.adLoadTimeout * 1000, TimeUnit.MILLISECONDS);
                    if (!res) {
                        adLoadFailed("Template download error", O7LoadStatus.TIMEOUT);
                        return;
                    }

                    // The provider can signal with null content, and that case is reported as
                    // OTHER rather than TIMEOUT.
                    if(templateContent == null) {
                        adLoadFailed("Template content null", O7LoadStatus.OTHER);
                        return;
                    }

                    // The bridge is built only once a template exists; it calls back into this
                    // adapter as both info provider and event callback, and the presenters built
                    // later are given it too.
                    javascriptBridge = new S2SFullpageJSBridgeImpl(
                            S2SFullpageAdapter.this,
                            S2SFullpageAdapter.this,
                            uiHandler,
                            config,
                            activity.getApplicationContext(),
                            deviceSizeProvider,
                            isRewarded);

                    // Running the template is what leads to setAdResponseAndType being called with
                    // the ad response.
                    javascriptBridge.execJS(activity.getApplicationContext(), templateContent);

                } catch (Exception e) {
                    //nop
                }  finally {
                    dLock.unlock();
                }
            }
        }.start();
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");

        pLock.lock();
        try {

            // For video the presenter comes from the queue; for MRAID the presenter built at load
            // time is shown again.
            if (isVast) {
                VASTPresenter vastPresenter = fetchPresenter();

                if (vastPresenter == null) {
                    adShowFailed("No VASTPresenters in queue");
                }

                basePresenter = vastPresenter;

            }

            if (basePresenter == null || !basePresenter.showAd(activity)) {
                adShowFailed("Failed to show ad");
            } else {
                // adShown is reported from here only for VAST ads.
                if (isVast) {
                    adShown();
                }
            }
            
        } catch (Exception e) {
            // Any exception fails the show under the same once-only flag that adShowFailed uses.
            e.printStackTrace();
            if (!adShowFailedCalled) {
                adShowFailedCalled = true;
                super.onAdShowFail();
            }
            
        } finally {
            pLock.unlock();
        }
    }

    @Override
    public void adShowFailed(String msg) {

        getLogger().debug("adShowFailed = " + msg + " adShowFailedCalled = " + adShowFailedCalled);

        if (!adShowFailedCalled) {

            // For video or an end card, basePresenter is cast to VASTPresenter and its
            // communication interface is closed before the failure is reported.
            if (isEndCard || isVast) {
                VASTCommunication cI = ((VASTPresenter) basePresenter)
                    .getVASTCommunicationInterface();
                if (cI != null) {
                    cI.close();
                }
            }

            adShowFailedCalled = true;

            super.onAdShowFail();
        }
    }

    @Override
    public void adShown() {

        getLogger().debug("adShowSuccess");
        getLogger().debug("adShown -> adType = " + getAdType().getFingerprintType());

        // While an end card is up, the video layer is made blank before success is reported.
        if (isEndCard) {
            VASTCommunication cI = ((VASTPresenter) basePresenter)
                    .getVASTCommunicationInterface();
            if (cI != null) {
                cI.makeBlank();
            }
        }
        super.onAdShowSuccess();
    }

    @Override
    public void adLoadFailed(String msg, O7LoadStatus o7LoadStatus) {

        getLogger().debug("adLoadFailed = " + msg + " adLoadFailedCalled = " + adLoadFailedCalled);

        if (!adLoadFailedCalled) {
            adLoadFailedCalled = true;

            // The current presenter is told to fail before the base class hears of the failure.
            if (basePresenter != null) {
                basePresenter.fail();
            }

            super.onAdLoadFailed(o7LoadStatus);
        }
    }

    @Override
    public void adLoaded() {

        getLogger().debug("adLoaded");

        super.onAdLoadSuccess();
    }
    
    @Override
    public void adClosed(boolean fromUser) {

        getLogger().debug("adClosed");

        // With an end card open and closeUponCompletion false, a close only closes the VAST
        // communication interface and clears isEndCard, and returns without reporting a close to
        // the base adapter.
        if (isEndCard && !closeUponCompletion) {
            VASTCommunication cI = ((VASTPresenter) basePresenter)
                    .getVASTCommunicationInterface();
            if (cI != null) {
                cI.close();
            }

            isEndCard = false;
            return;
        }

        // Only closes not made by the user are forwarded. For example, adClosed(false) reaches
        // onAdClosed(isRewarded), but adClosed(true) reports nothing.
        if (!fromUser) {
            super.onAdClosed(isRewarded);
        }
    }

    @Override
    public void adClicked() {
        getLogger().debug("adClicked");

        super.onAdClicked();
        
        String[] clickTrackerUrls;

        // End-card clicks fire the end card's own tracker list, and other clicks fire the main
        // ad's list; both are sent with the bridge's user agent.
        if (isEndCard) {
            clickTrackerUrls = javascriptBridge.getEndcardClickTrackers();
        } else {
            clickTrackerUrls = javascriptBridge.getClickTrackers();
        }

        S2SUtil.fireClickTrackers(clickTrackerUrls, javascriptBridge.getUserAgent(), config);
    }

    @Override
    public void setJSFingerPrint(int fingerPrint) {
        super.setFingerPrint(fingerPrint);
    }

    @Override
    public FingerprintPayload getFingerprintPayload() {
        // The payload is created lazily: after fetch clears it, the first call sets a new
        // timestamp and payload, and later calls return that same payload.
        FingerprintPayload payload = super.getPayload();
        if (payload == null) {
            setTimestampAndPayload();
            return super.getPayload();
        }
        return payload;
    }

    @Override
    public void setAdResponseAndType(S2SBaseJSBridgeImpl.S2SResponseType responseType, String adResponse) {

        pLock.lock();
        try {

            // If the timeout has already fired for this load, the response is dropped and the load
            // fails as TIMEOUT.
            if (isTimeoutCalled()) {
                adLoadFailed("timeout called", O7LoadStatus.TIMEOUT);
                return;
            }

            MRAIDPresenterImpl mraidPresenter;

            switch (responseType) {
                case MRAID:
                    getLogger().debug("MRAID type");
                    isVast = false;
                    s2SAdType = isRewarded ? O7S2SAdType.INTERSTITIAL_REWARDED : O7S2SAdType.INTERSTITIAL;
                    // The false argument marks this as the main ad, unlike the end card built in
                    // showEndCard. This adapter is also passed as the soft action listener.
                    mraidPresenter =
                            new MRAIDPresenterImpl(adResponse,
                                    uiHandler,
                                    javascriptBridge,
                                    this,
                                    config,
                                    deviceSizeProvider,
                                    s2SAdType,
                                    isDebugMode(),
                                    isRewarded,
                                    getFingerprintPayload(),
                                    getFingerPrint(),
                                    false,
                                    closeButtonDelayedSeconds,
                                    this);
                    basePresenter = mraidPresenter;

                    // The activity may have been collected since fetch; in that case loadAd is
                    // never tried and the load fails.
                    Activity activity = activityWeakReference.get();
                    if (activity != null && basePresenter.loadAd(activity)) {
                        adLoaded();
                    } else {
                        adLoadFailed("MRAID load failed", O7LoadStatus.OTHER);
                    }

                    break;
                case VAST:
                    getLogger().debug("VAST type");

                    isVast = true;
                    s2SAdType = isRewarded ? O7S2SAdType.VIDEO_REWARDED : O7S2SAdType.VIDEO_INTERSTITIAL;
                    // The VAST path casts config to ClipConfig, so any other config type throws
                    // here, and the catch below reports it as a presenter creation failure.
                    basePresenter = new VASTPresenterImpl(adResponse, this,
                            javascriptBridge, isRewarded, (ClipConfig)config,
                            closeUponCompletion, getFingerprintPayload(), getFingerPrint(), clickUrl);

                    Activity activity1 = activityWeakReference.get();
                    if (activity1 != null && basePresenter.loadAd(activity1)) {
                        adLoaded();
                    } else {
                        adLoadFailed("VAST load failed", O7LoadStatus.OTHER);
                    }

                    break;
                default:
                    adLoadFailed("responseType not supported or null", O7LoadStatus.OTHER);
            }

        } catch (Exception e) {
            // Any exception while building or loading a presenter becomes a single OTHER load
            // failure.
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
    public void provideTemplateContent(String content) {

        dLock.lock();
        try {
            // The content is stored before the signal and under the same lock, so the fetch thread
            // reads it as soon as its await returns true.
            this.templateContent = content;
            dCond.signal();

        } catch (Exception e) {
        } finally {
            dLock.unlock();
        }
    }


    @Override
    public void storePresenter(VASTPresenter presenter) {
        synchronized (vastPresenter) {

            vastPresenter.offer(presenter);

            getLogger().debug("+ vastPresenter = " + vastPresenter);
        }
    }

    @Override
    public VASTPresenter fetchPresenter() {
        synchronized (vastPresenter) {

            // poll returns null on an empty queue, and show treats that as a show failure.
            VASTPresenter result = vastPresenter.poll();

            getLogger().debug("- vastPresenter = " + vastPresenter);

            return result;
        }
    }

    public boolean havePresenter() {
        synchronized (vastPresenter) {

            getLogger().debug("? vastPresenter = " + vastPresenter);

            return !vastPresenter.isEmpty();
        }
    }


    public void cleanUp() {

        getLogger().debug("cleanUp for " + gridName);

        synchronized (vastPresenter) {
            // Drains the queue and calls cleanUp on each presenter, leaving the queue empty.
            for (;;) {
                VASTPresenter clip = vastPresenter.poll();
                if (clip == null) {
                    break;
                }

                getLogger().debug("cleaning, clip = " + clip);

                clip.cleanUp();
            }
        }
    }

    @Override
    public void setCloseUponCompletion(boolean closeUponCompletion) {
        this.closeUponCompletion = closeUponCompletion;
    }

    @Override
    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    @Override
    public void setCloseButtonDelayedSeconds(int closeButtonDelayedSeconds) {
        this.closeButtonDelayedSeconds = closeButtonDelayedSeconds;
    }

    @Override
    public Activity getWeakReferenceActivity() {
        return activityWeakReference.get();
    }

    @Override
    public void showEndCard(final String content) {
        // The end card is set up on the UI handler and holds pLock, so it cannot overlap show or
        // presenter creation.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                pLock.lock();
                try {

                    getLogger().debug("Endcard MRAID type");

                    // isEndCard is set before the presenter is built, so the presenter gets true
                    // and any callbacks during its load and show take the end-card branches.
                    isEndCard = true;

                    // The end card is never rewarded, reuses the s2SAdType from the VAST load and
                    // gets no soft action listener.
                    endCardPresenterInterface =
                            new MRAIDPresenterImpl(content,
                                    uiHandler,
                                    javascriptBridge,
                                    S2SFullpageAdapter.this,
                                    config,
                                    deviceSizeProvider,
                                    s2SAdType,
                                    isDebugMode(),
                                    false,
                                    getFingerprintPayload(),
                                    getFingerPrint(),
                                    isEndCard,
                                    closeButtonDelayedSeconds,
                                    null);


                    // The end card loads into the O7VASTAdActivity that the VAST communication
                    // interface reports as its context, so basePresenter must be the VAST
                    // presenter here.
                    VASTCommunication vastCommunicationInterface = ((VASTPresenter)basePresenter).getVASTCommunicationInterface();
                    O7VASTAdActivity activity = null;

                    if(vastCommunicationInterface != null) {
                        activity = (O7VASTAdActivity)vastCommunicationInterface.getContext();
                    }

                    if (activity != null && endCardPresenterInterface.loadAd(activity) && endCardPresenterInterface.showAd(activity)) {
                        getLogger().debug("Endcard shown");

                    } else {
                        getLogger().debug("Endcard LoadFailed");
                        // A missing activity or a failed load or show goes to adClosed(false).
                        // Because isEndCard is true, it closes the VAST communication unless
                        // closeUponCompletion is set, in which case it reports a close.
                        adClosed(false);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    pLock.unlock();
                }
            }
        });
    }

    @Override
    public void runEndCardDelayedClosingRoutine() {
        // This needs showEndCard to have built endCardPresenterInterface first.
        endCardPresenterInterface.runDelayedEndCardClosingRoutine();
    }

    @Override
    public String getPlacementId() {

        // getPlacementId and getParams both return the raw string stored by setGridParams.
        getLogger().debug("getPlacementId = " + gridParams);

        return gridParams;
    }

    @Override
    public String getParams() {

        getLogger().debug("getParams = " + gridParams);

        return gridParams;
    }

    @Override
    public void setGridParams(String gridParams) {

        getLogger().debug("setParams = " + gridParams);

        this.gridParams = gridParams;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }


    /**
     * It adds no fields; this adapter keeps its parameters as the plain gridParams string.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {}
}
