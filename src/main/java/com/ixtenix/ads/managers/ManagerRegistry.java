/*
 * Builds one ad manager for each of six ad types and stores them keyed by O7AdType. Each manager
 * gets its own event handler over the shared event logger, its own waterfall selector and its own
 * background handler, plus a UI handler that all of them share. Lifecycle, debug and test-mode
 * calls are passed on to every manager. When the grid reports that providers can be set up, each
 * manager sets up its providers, and Dralatec is initialised first for banner managers. The
 * age-gate info given at construction goes to every selector and is kept for callers.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;

import com.ixtenix.ads.adapters.DralatecManager;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.events.BannerEventHandler;
import com.ixtenix.ads.events.FloaterEventHandler;
import com.ixtenix.ads.events.InlineBannerEventHandler;
import com.ixtenix.ads.events.NativeEventHandler;
import com.ixtenix.ads.events.NonRewardedEventHandler;
import com.ixtenix.ads.events.RewardedEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.selectors.BannerWaterfallAdSelector;
import com.ixtenix.ads.selectors.FloaterWaterfallAdSelector;
import com.ixtenix.ads.selectors.InlineBannerWaterfallAdSelector;
import com.ixtenix.ads.selectors.NativeAdWaterfallAdSelector;
import com.ixtenix.ads.selectors.NonRewardedWaterfallAdSelector;
import com.ixtenix.ads.selectors.RewardedWaterfallAdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.funnetworks.grid.GridManager;

import java.util.HashMap;
import java.util.Map;

public class ManagerRegistry implements GridManager.AdProvidersCallback {

    private static final String TAG = "ManagerRegistry";

    /**
     * Holds the six entries put in the constructor. Because it is a HashMap, the loops below reach
     * the managers in no fixed order, so no manager may rely on being resumed, paused or set up
     * before another.
     */
    private final Map<O7AdType, CommonAdManager> mManagerRegistry = new HashMap<>();
    private final O7AdsLogger mLogger;

    private AgeGateInfo mAgeGateInfo;

    public ManagerRegistry(Activity context,
                           final ConfigurationParser configurationParser,
                           final AdProvidersRegistry adProvidersRegistry,
                           final DeviceSizeProvider deviceSizeProvider,
                           final O7EventLogger o7EventLogger,
                           final AgeGateInfo ageGateInfo,
                           final AdSummaryEventHandler adSummaryEventHandler) {
        // A single UI handler is created and shared by all six selectors and managers, so UI work
        // they post lands on the same handler.
        Handler uiHandler = HandlerFactory.createUiHandler();
        mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);

        mAgeGateInfo = ageGateInfo;

        // Each event handler is created once and given to both the selector and the manager of one
        // ad type, so both report that type's events through the same object.
        final NonRewardedEventHandler nonRewardedEventHandler = new NonRewardedEventHandler(o7EventLogger);
        final RewardedEventHandler rewardedEventHandler = new RewardedEventHandler(o7EventLogger);
        final BannerEventHandler bannerEventHandler = new BannerEventHandler(o7EventLogger);
        final FloaterEventHandler floaterEventHandler = new FloaterEventHandler(o7EventLogger);
        final NativeEventHandler nativeEventHandler = new NativeEventHandler(o7EventLogger);
        final InlineBannerEventHandler inlineBannerEventHandler = new InlineBannerEventHandler(o7EventLogger);

        final AdSelector nonRewardedAdSelector = new RewardedWaterfallAdSelector(
                uiHandler, context, ageGateInfo, rewardedEventHandler);
        final AdSelector rewardedAdSelector = new NonRewardedWaterfallAdSelector(
                uiHandler, context, ageGateInfo, nonRewardedEventHandler);
        final AdSelector bannerAdSelector = new BannerWaterfallAdSelector(
                uiHandler, context, ageGateInfo, bannerEventHandler);
        final AdSelector floaterAdSelector = new FloaterWaterfallAdSelector(
                uiHandler, context, ageGateInfo, floaterEventHandler);
        final AdSelector nativeAdSelector = new NativeAdWaterfallAdSelector(
                uiHandler, context, ageGateInfo, nativeEventHandler);
        final AdSelector inlineBannerAdSelector = new InlineBannerWaterfallAdSelector(
                uiHandler, context, ageGateInfo, inlineBannerEventHandler);

        // Each manager gets a fresh background handler created from its own class, alongside the
        // shared UI handler.
        NonRewardedAdManager nonRewardedManager = new NonRewardedAdManager(context, configurationParser,
                rewardedAdSelector, adProvidersRegistry, uiHandler,
                HandlerFactory.createHandler(NonRewardedAdManager.class),
                deviceSizeProvider, nonRewardedEventHandler, adSummaryEventHandler);

        RewardedAdManager rewardedManager = new RewardedAdManager(context, configurationParser,
                nonRewardedAdSelector, adProvidersRegistry, uiHandler,
                HandlerFactory.createHandler(RewardedAdManager.class),
                deviceSizeProvider, rewardedEventHandler, adSummaryEventHandler);

        BannerAdManager bannerManager = new BannerAdManager(context, configurationParser,
                bannerAdSelector, adProvidersRegistry, uiHandler,
                HandlerFactory.createHandler(BannerAdManager.class),
                deviceSizeProvider, bannerEventHandler, adSummaryEventHandler);

        FloaterAdManager floaterManager = new FloaterAdManager(context, configurationParser,
                floaterAdSelector, adProvidersRegistry, uiHandler,
                HandlerFactory.createHandler(FloaterAdManager.class),
                deviceSizeProvider, floaterEventHandler, adSummaryEventHandler);

        NativeAdManager nativeAdManager = new NativeAdManager(context, configurationParser,
                nativeAdSelector, adProvidersRegistry, uiHandler,
                HandlerFactory.createHandler(NativeAdManager.class),
                deviceSizeProvider, nativeEventHandler, adSummaryEventHandler);

        InlineBannerAdManager inlineBannerAdManager =  new InlineBannerAdManager(context, configurationParser,
                inlineBannerAdSelector, adProvidersRegistry, uiHandler,
                HandlerFactory.createHandler(InlineBannerAdManager.class),
                deviceSizeProvider, inlineBannerEventHandler, adSummaryEventHandler);

        // Each type maps to exactly one manager; a second put for the same type would replace the
        // first.
        mManagerRegistry.put(O7AdType.BANNER, bannerManager);
        mManagerRegistry.put(O7AdType.INTERSTITIAL, nonRewardedManager);
        mManagerRegistry.put(O7AdType.REWARDED, rewardedManager);
        mManagerRegistry.put(O7AdType.FLOATER, floaterManager);
        mManagerRegistry.put(O7AdType.NATIVE_AD, nativeAdManager);
        mManagerRegistry.put(O7AdType.GAME_AD_INLINE_BANNER, inlineBannerAdManager);
    }

    /**
     * Forwards the host activity's resume to each manager with the same activity instance.
     */
    public void onResume(Activity activity) {
        for (CommonAdManager manager : mManagerRegistry.values()) {
            manager.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (CommonAdManager manager : mManagerRegistry.values()) {
            manager.onPause(activity);
        }
    }

    /**
     * Debug mode is switched on or off for all managers together; there is no per-type switch
     * here.
     */
    public void setDebugMode(boolean enable) {
        for (CommonAdManager manager : mManagerRegistry.values()) {
            manager.setDebugMode(enable);
        }
    }

    /**
     * Same fan-out as debug mode, applied to test mode.
     */
    public void setTestMode(boolean enable) {
        for (CommonAdManager manager : mManagerRegistry.values()) {
            manager.setTestMode(enable);
        }
    }

    public AgeGateInfo getAgeGateInfo() {
        return mAgeGateInfo;
    }

    /**
     * Returns null for a type the constructor did not register; for GAME_AD_INLINE_BANNER it
     * returns the InlineBannerAdManager built above.
     */
    public CommonAdManager getAdManager(O7AdType adType) {
        return mManagerRegistry.get(adType);
    }

    /**
     * Runs provider setup for every manager each time the grid calls back, so managers must cope
     * with being asked more than once.
     */
    @Override
    public void setupAdProviders(String gridName, boolean gridKilled) {
        mLogger.debug("Grid called setupAdProviders() callback");

        for (CommonAdManager manager : mManagerRegistry.values()) {
            // Dralatec is initialised just before each banner manager sets up its providers, so
            // banner adapters can rely on it during their own setup.
            if (manager instanceof BannerAdManager) {
                // Receives the banner manager's activity and its manager config cast to
                // BannerConfig, as read at the moment of this callback.
                DralatecManager.initDralatecIfSetInGrid(manager.getActivity(),
                        (BannerConfig)manager.getManagerConfig());
            }
            // Called for every manager, whatever its type, and after that manager's Dralatec step
            // when it is a banner manager.
            manager.setupAdProviders();
        }
    }
}
