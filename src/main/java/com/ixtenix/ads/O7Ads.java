package com.ixtenix.ads;

import android.app.Activity;

import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.events.DefaultEventLogger;
import com.ixtenix.ads.interfaces.O7Ad;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7BannerAd;
import com.ixtenix.ads.interfaces.O7FullpageAd;
import com.ixtenix.ads.managers.ManagerRegistry;
import com.ixtenix.ads.summary.AdSummaryEventFileHandler;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.O7AdInfo;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

/**
 * The ads facade: created at the start, it builds a manager per ad format over the registered
 * adapters and hands them out; the grid tells its manager registry which providers to use.
 */
public class O7Ads {

    /**
     * All static and null until init runs. Before init, the manager getters, isAgeGatePassed and
     * both mode setters throw NullPointerException, while getManagerRegistry and getO7AdInfo
     * return null.
     */
    private static ManagerRegistry sManagerRegistry;
    private static O7AdInfo sO7AdInfo;
    private static AgeGateInfo sAgeGateInfo;
    private static AdSummaryEventHandler sAdSummaryEventHandler;
    private static boolean sDebugMode;
    private static boolean sTestMode;

    /**
     * Builds the managers; the previous run's ad summary is sent with the tracker on the first ad
     * event.
     */
    public static void init(Activity activity, BigQueryTracker bigQueryTracker) {
        // AgeGateInfo below is built over this ad info, so it must exist and be refreshed first.
        // Each init replaces every static.
        sO7AdInfo = new O7AdInfo(HandlerFactory.createHandler(O7AdInfo.class));
        sO7AdInfo.refreshO7AdsInfo(activity.getApplicationContext());
        sAgeGateInfo = new AgeGateInfo(sO7AdInfo, activity);
        // The summary handler is initialised before the registry, which receives it.
        sAdSummaryEventHandler = new AdSummaryEventFileHandler();
        sAdSummaryEventHandler.init(bigQueryTracker, activity.getApplicationContext());
        sManagerRegistry = new ManagerRegistry(activity,
                new ConfigurationParser(activity.getApplicationContext()),
                new AdProvidersRegistry(activity),
                new DeviceSizeProvider(activity),
                new DefaultEventLogger(activity),
                sAgeGateInfo,
                sAdSummaryEventHandler);
        // The main activity's pause (-2) stores this run's ad counts, to be sent on the next run.
        EventBus.getInstance().addListener(-2, new EventListener() {
            @Override
            public void onEvent(int id, Object data) {
                // Reads the static when the event fires, so after a repeat init it saves the
                // newest handler's data.
                sAdSummaryEventHandler.saveAdSummaryData();
            }
        });
    }

    /** The registry, which the grid tells its providers. */
    public static ManagerRegistry getManagerRegistry() {
        return sManagerRegistry;
    }

    public static O7BannerAd getBanners() {
        // The casts rely on the registry returning a manager of the matching interface for each
        // type; a mismatch throws ClassCastException.
        return (O7BannerAd) sManagerRegistry.getAdManager(O7AdType.BANNER);
    }

    public static O7FullpageAd getInterstitials() {
        return (O7FullpageAd) sManagerRegistry.getAdManager(O7AdType.INTERSTITIAL);
    }

    public static O7FullpageAd getRewardedVideos() {
        return (O7FullpageAd) sManagerRegistry.getAdManager(O7AdType.REWARDED);
    }

    public static O7Ad getNativeAds() {
        // Native ads are returned uncast, as the base interface.
        return sManagerRegistry.getAdManager(O7AdType.NATIVE_AD);
    }

    /** The advertising id and its limit-ad-tracking flag. */
    public static O7AdInfo getO7AdInfo() {
        return sO7AdInfo;
    }

    public static boolean isAgeGatePassed() {
        return sAgeGateInfo.getAgeGateState() == AgeGateState.AGE_GATE_PASSED;
    }

    public static boolean isDebugMode() {
        return sDebugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        // The flag is stored before the registry call, so calling this before init leaves it set
        // even though the call throws.
        sDebugMode = debugMode;
        sManagerRegistry.setDebugMode(debugMode);
    }

    public static boolean isTestMode() {
        return sTestMode;
    }

    public static void setTestMode(boolean testMode) {
        // As with debug mode, the flag is stored before the registry call that throws before init.
        sTestMode = testMode;
        sManagerRegistry.setTestMode(testMode);
    }
}
