/*
 * Shared base for ad-type managers that turns the backend grid's list of provider summaries into
 * configured adapters and then sets those adapters up. setupAdProviders runs on the manager
 * handler and picks a provider list: a manual selection wins; otherwise it uses the subclass's
 * grid list, with hardcoded S2S entries added in some debug setups. It intersects that list with
 * this ad type's registry map, applies the test and debug flags, and posts each adapter's setup to
 * the UI handler. processGridAdProvider parses each summary, then looks up or creates the adapter,
 * caching new S2S ones in the shared map. It also pushes grid parameters, handlers and timeout
 * overrides onto the adapter. Subclasses supply the config class and the grid list.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixtenix.ads.adapters.AdNetworkName;
import com.ixtenix.ads.adapters.AdapterList;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7Ad;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.models.AdProviderGridDetails;
import com.ixtenix.ads.models.AdProviderGridPayload;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.ads.utils.s2s.S2SDebugSettings;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Generic over the config type that getManagerConfig asks the parser for, using the class returned
 * by getManagerConfigClass.
 */
public abstract class CommonAdManager<T extends BaseConfig> implements O7Ad {

    private static final String TAG = "CommonAdManager";

    private final AdSelector mAdSelector;
    private final ConfigurationParser mConfigurationParser;
    /**
     * Holds this ad type's adapters from the registry; processGridAdProvider stores newly created
     * S2S adapters here under createS2SAdapterKey, so later lookups reuse them.
     */
    private final Map<String, BaseAdapter> mAdProvidersMap;
    private final Handler mUiHandler;
    private final Handler mHandler;
    private final O7AdType mAdType;
    private final BaseEventHandler mEventHandler;
    private Activity mActivity;
    /**
     * Ordered adapters that survived the intersection, replaced as a whole by setupAdProviders or
     * setGridAndRegisteredProviders. It starts empty, so mode setters called before setup only
     * store their flag.
     */
    private List<BaseAdapter> mGridAndRegisteredProviders = new LinkedList<>();
    private DeviceSizeProvider mDeviceSizeProvider;
    private O7AdsLogger mLogger;
    private AdSummaryEventHandler mAdSummaryEventHandler;
    /**
     * Null means no manual selection. A non-null list, even an empty one, fully replaces the grid
     * list in setupAdProviders.
     */
    private List<String> mManuallySelectedProviderList;

    private boolean mIsDebugMode;
    private boolean mIsTestMode;

    private O7AdCallbacks mCallback;
    private S2SDebugSettings mS2SDebugSettings;

    /**
     * Besides storing collaborators, it writes global library metadata on FunNetworks, including
     * the app version read from the activity, so the activity must be usable here.
     */
    public CommonAdManager(Activity activity,
                           ConfigurationParser configurationParser,
                           AdSelector adSelector,
                           AdProvidersRegistry adProvidersRegistry,
                           Handler uiHandler,
                           Handler handler,
                           O7AdType type,
                           DeviceSizeProvider deviceSizeProvider,
                           BaseEventHandler eventHandler,
                           AdSummaryEventHandler adSummaryEventHandler) {

        mActivity = activity;
        mConfigurationParser = configurationParser;
        mAdSelector = adSelector;
        mAdProvidersMap = adProvidersRegistry.getAdProvidersMap(type);
        mUiHandler = uiHandler;
        mAdType = type;
        mEventHandler = eventHandler;
        mHandler = handler;
        mDeviceSizeProvider = deviceSizeProvider;
        mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);
        mAdSummaryEventHandler = adSummaryEventHandler;
        mS2SDebugSettings = new S2SDebugSettings();
        FunNetworks.LIBRARY_VERSION = "12.10.9";
        FunNetworks.setBuild("free");
        FunNetworks.setVersion(Util.getVersionName(mActivity));
    }

    protected O7AdsLogger getLogger() {
        return mLogger;
    }

    public abstract Class<T> getManagerConfigClass();

    @Override
    public synchronized void setManuallySelectedProviders(@Nullable List<String> providerList) {
        if (providerList == null) {
            mManuallySelectedProviderList = null;
        } else {
            mManuallySelectedProviderList = new ArrayList<>();
            for (String sdkId : providerList) {
                if (!TextUtils.isEmpty(sdkId)) {
                    mManuallySelectedProviderList.add(sdkId);
                }
            }
            mLogger.debug("Using manually selected providers. List: " + Arrays.toString(mManuallySelectedProviderList.toArray()));
        }
    }

    @Nullable
    synchronized List<String> getManuallySelectedProviderList() {
        return mManuallySelectedProviderList;
    }

    public boolean isDebugMode() {
        return mIsDebugMode;
    }

    /**
     * Stores the flag and pushes it to every current adapter and to the selector. Adapters added
     * later get it because setupAdProviders calls this again after rebuilding the list.
     */
    protected void setDebugMode(boolean isDebugMode) {
        mIsDebugMode = isDebugMode;
        for (BaseAdapter adapter : mGridAndRegisteredProviders) {
            adapter.setDebugMode(isDebugMode);
        }
        mAdSelector.setDebugMode(isDebugMode);
    }

    /**
     * Like setDebugMode, but only the adapters receive the flag; the selector is not told.
     */
    protected void setTestMode(boolean isTestMode) {
        mIsTestMode = isTestMode;
        for (BaseAdapter adapter : mGridAndRegisteredProviders) {
            adapter.setTestMode(isTestMode);
        }
    }

    /**
     * Sets up the ad providers on the manager handler
     */
    public void setupAdProviders() {
        // The work is posted to the manager handler, so the caller returns before the adapter list
        // is rebuilt.
        getManagerHandler().post(new Runnable() {
            @Override
            public void run() {
                List<String> finalProviderList;

                if (mManuallySelectedProviderList != null) {
                    finalProviderList = mManuallySelectedProviderList;
                } else if (mS2SDebugSettings.shouldAddHardcodedS2SProviders(mActivity, mIsDebugMode)) {
                    List<String> gridProviders = getGridProviderList();
                    finalProviderList = mS2SDebugSettings.addHardcodedS2SProvider(gridProviders, mAdType);
                } else {
                    finalProviderList = getGridProviderList();
                }

                // Runs processGridAdProvider on every entry, which configures adapters as it goes,
                // not only filters them.
                Map<String, BaseAdapter> gridProvidersMap = intersectGridAndRegisteredProviders(finalProviderList);
                mGridAndRegisteredProviders = new ArrayList<>(gridProvidersMap.values());

                // Flags are reapplied after the list is replaced so that newly resolved adapters
                // get the current values before setupProviders runs.
                setTestMode(mIsTestMode);
                setDebugMode(mIsDebugMode);
                mLogger.debug("[setupAdProviders] Grid and registered providers intersected list for "
                        + getAdType() + ": " + Arrays.toString(mGridAndRegisteredProviders.toArray()));
                setupProviders();
            }
        });


    }

    /**
     *
     * @return Event handler to be passed to each of the providers
     */
    public BaseEventHandler getEventHandler() {
        return mEventHandler;
    }

    /**
     *
     * @return Providers from the grid that are also registered in {@link #mAdProvidersMap}
     */
    public List<String> getPreferencesProviders() {
        // Picks the same list as setupAdProviders except that manual selection is ignored. The
        // intersection also reconfigures adapters and may create and cache S2S adapters as a side
        // effect.
        List<String> gridProviders = getGridProviderList();

        final List<String> finalProviderList;
        if (mS2SDebugSettings.shouldAddHardcodedS2SProviders(mActivity, mIsDebugMode)) {
            finalProviderList = mS2SDebugSettings.addHardcodedS2SProvider(gridProviders, mAdType);
        } else {
            finalProviderList = gridProviders;
        }

        Map<String, BaseAdapter> gridProvidersMap = intersectGridAndRegisteredProviders(finalProviderList);
        return new ArrayList<>(gridProvidersMap.keySet());
    }

    /**
     * Intersects the given list of providers from the grid with the ones that are
     * registered in the {@link #mAdProvidersMap}. I.e. this method decides whether the given
     * providers list will be kept or thrown away, based on whether it is registered in the registered
     * providers map or not.
     *
     * In case of S2S providers missing from the map, a new S2S adapter is created and registered.
     */
    public Map<String, BaseAdapter> intersectGridAndRegisteredProviders(List<String> gridProviderList) {
        // LinkedHashMap keeps grid order, keyed by the raw summary string. An equal string seen
        // twice keeps its first position, but the shared adapter ends up with the later index from
        // setGridIndex.
        Map<String, BaseAdapter> outList = new LinkedHashMap<>();

        for (int i = 0; i < gridProviderList.size(); i++) {
            // The index is the position in the full input list, counting entries that are later
            // dropped. If entry 0 is unknown, the first kept adapter gets index 1.
            BaseAdapter adapter = processGridAdProvider(gridProviderList.get(i), i);

            if (adapter != null) {
                outList.put(gridProviderList.get(i), adapter);
            }
        }
        return outList;
    }

    @Nullable
    private BaseAdapter processGridAdProvider(String adProviderSummary, int index) {
        // A summary that cannot be parsed yields null, and the caller drops that entry.
        AdProviderGridPayload payload = AdProviderGridPayload.getAdProviderGridPayload(adProviderSummary);
        if (payload == null) {
            return null;
        }
        BaseAdapter adapter;
        // A non-S2S adapter is found only by its SDK id and must already be registered; its grid
        // params come from the placement.
        if (payload.details.integrationType != AdProviderGridDetails.IntegrationType.s2s) {
            adapter = getAdProvidersMap().get(payload.details.integrationData.sdkId);
            if (adapter == null) {
                mLogger.warning("BE sent an unknown " + getAdType() + " provider: " + payload.details.integrationData.sdkId);
                return null;
            }
            adapter.setGridParams(payload.placement);
        } else {
            // The key combines backend id and template name, so one backend with two templates
            // gets two separate adapters.
            final String s2sKey = createS2SAdapterKey(payload);
            adapter = getAdProvidersMap().get(s2sKey);
            if (adapter == null) {
                // Creation returns null where S2S is unavailable, and the entry is then dropped
                // instead of failing.
                adapter = AdapterList.createS2SAdapter(getActivity().getApplicationContext(),
                        getUiHandler(),
                        getManagerConfig(),
                        mDeviceSizeProvider,
                        payload.providerBackendId,
                        payload.details.integrationData.templateName,
                        getAdType());
                if (adapter != null) {
                    // Override the network name coming from the adapter
                    adapter.setNetworkName(AdNetworkName.S2S);
                    mAdProvidersMap.put(s2sKey, adapter);
                    mLogger.debug("S2S provider not in mAdProvidersMap, creating a new one.");
                } else {
                    mLogger.debug("S2S providers aren't supported/used in this flavour.");
                    return null;
                }
            }
            if (adapter == null) {
                mLogger.warning("BE sent an unknown " + getAdType() + " S2S provider " + payload.providerBackendId);
                return null;
            }
            // S2S adapters receive the provider payload JSON rather than the placement.
            adapter.setGridParams(payload.providerPayloadJson);
        }

        // This wiring runs on every call, so a reused adapter is overwritten with the latest
        // handlers, index and backend id.
        adapter.setAdSummaryEventHandler(mAdSummaryEventHandler);
        adapter.setUiHandler(mUiHandler);
        adapter.setGridIndex(index);
        adapter.setEventHandler(getEventHandler());
        adapter.setAdProviderBEIdentifier(payload.providerBackendId);
        if (payload.adRequestTimeoutOverride != null) {
            adapter.setAdProviderAgeLimit(payload.adRequestTimeoutOverride.adProviderAgeLimit);
        }
        if (payload.adRequestTimeoutOverride != null) {
            adapter.setCoppaDynamic(payload.adRequestTimeoutOverride.adCoppaDynamic);
        }
        // A missing placement id does not remove the adapter; it stays in the list but is told to
        // skip fetching.
        if (TextUtils.isEmpty(adapter.getPlacementId())) {

            adapter.skipFetch(AdapterSkipReason.NO_PLACEMENT_FAIL);
        }
        // A failed check drops the adapter from the result, although the values set above remain
        // on the instance.
        if (!adapter.checkGridParams()) {
            getLogger().error("Adapter " + adapter.getName() + " failed grid params check!");
            return null;
        }
        adapter.setAgeGateInfo(getAdSelector().getAgeGateInfo());
        // The timeout is overridden only when the payload carries an override; otherwise the
        // adapter keeps its current value.
        if (payload.adRequestTimeoutOverride != null) {
            adapter.setTimeoutOverride(payload.adRequestTimeoutOverride.adRequestTimeoutSeconds);
        }

        return adapter;
    }

    public void setGridAndRegisteredProviders(List<BaseAdapter> gridAndRegisteredProviders) {
        mGridAndRegisteredProviders = gridAndRegisteredProviders;
    }

    protected void setupProviders() {
        // Each adapter's setup is posted to the UI handler on its own. The isSetupDone guard stops
        // reused adapters from being set up twice across repeated setupAdProviders calls.
        for (final BaseAdapter adapter : mGridAndRegisteredProviders) {
            getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!adapter.isSetupDone()) {
                        adapter.setup(getActivity());
                        adapter.markSetupDone();
                    }
                }
            });
        }
    }

    public List<BaseAdapter> getGridAndRegisteredProviders() {
        return mGridAndRegisteredProviders;
    }

    protected ConfigurationParser getConfigurationParser() {
        return mConfigurationParser;
    }

    /**
     * Asks the parser for the config on each call; nothing is cached here.
     */
    protected T getManagerConfig() {
        ConfigurationParser parser = getConfigurationParser();
        return parser.getConfig(getManagerConfigClass());
    }

    @Override
    public void setCallback(O7AdCallbacks callback) {
        mCallback = callback;
    }

    @Nullable
    public O7AdCallbacks getCallback() {
        return mCallback;
    }

    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void onResume(Activity activity) {
        // Nothing to do in the common manager.
    }

    @Override
    public void onPause(Activity activity) {
        // Nothing to do in the common manager.
    }

    Handler getManagerHandler() {
        return mHandler;
    }

    public Handler getUiHandler() {
        return mUiHandler;
    }

    AdSelector getAdSelector() {
        return mAdSelector;
    }

    public Map<String, BaseAdapter> getAdProvidersMap() {
        return mAdProvidersMap;
    }

    public abstract List<String> getGridProviderList();

    public O7AdType getAdType() {
        return mAdType;
    }

    public AdSummaryEventHandler getAdSummaryEventHandler() {
        return mAdSummaryEventHandler;
    }

    /**
     * For example, backend id "x" with template "t" gives the key "x<=>t".
     */
    private String createS2SAdapterKey(AdProviderGridPayload payload) {
        return payload.providerBackendId + "<=>" + payload.details.integrationData.templateName;
    }
}
