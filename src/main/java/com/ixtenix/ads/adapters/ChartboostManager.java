/*
 * Starts the Chartboost SDK once per process and installs a single SDK delegate that forwards each
 * callback to an adapter delegate, chosen by the callback's location. Adapters register their
 * delegates in their constructors, one per ChartboostCall slot, in separate maps for interstitial
 * and rewarded callbacks. Later, each adapter's fetch calls init, which runs the SDK setup only on
 * its first call, before the adapter asks the SDK to cache an ad. The class state (the init flag
 * and both maps) is static and shared by every adapter, and all public methods synchronize on the
 * one instance.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.funnetworks.util.Util;

import java.util.EnumMap;
import java.util.Map;

public class ChartboostManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no lazy creation.
     */
    private static final ChartboostManager INSTANCE = new ChartboostManager();

    /**
     * Becomes true only after every setup step in init has run, so later init calls return at
     * once.
     */
    private static boolean initialized = false;

    /**
     * Receives interstitial and more-apps callbacks, keyed by slot; filled by
     * setNonRewardedListener, where the first delegate stored for a slot wins.
     */
    private static Map<ChartboostCall, ChartboostDelegate> adapterInterstitialCallbacks = new EnumMap<ChartboostCall, ChartboostDelegate>(ChartboostCall.class);

    /**
     * Receives rewarded-video callbacks, keyed by slot; filled by setRewardedListener under the
     * same first-wins rule.
     */
    private static Map<ChartboostCall, ChartboostDelegate> adapterRewardedCallbacks = new EnumMap<ChartboostCall, ChartboostDelegate>(ChartboostCall.class);

    /**
     * The only delegate given to the SDK. Every routing method compares the reported location with
     * SECOND_CALL's location and otherwise falls back to FIRST_CALL. For example, if SECOND_CALL's
     * location is "B", a callback for "B" reaches the SECOND_CALL delegate, while "A" or any
     * unrecognised location reaches the FIRST_CALL delegate.
     */
    private final ChartboostDelegate chartboostListener = new ChartboostDelegate() {

        @Override
        public void didClickInterstitial(String location) {
            // Calling equals on the slot's location means a null location argument compares false
            // and is routed to FIRST_CALL.
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                adapterInterstitialCallbacks.get(ChartboostCall.SECOND_CALL).didClickInterstitial(location);
            } else {
                adapterInterstitialCallbacks.get(ChartboostCall.FIRST_CALL).didClickInterstitial(location);
            }
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            // The registered adapter's answer is returned to the SDK, so the adapter decides
            // whether the request goes ahead.
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                return adapterInterstitialCallbacks.get(ChartboostCall.SECOND_CALL).shouldRequestInterstitial(location);
            } else {
                return adapterInterstitialCallbacks.get(ChartboostCall.FIRST_CALL).shouldRequestInterstitial(location);
            }
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                return adapterInterstitialCallbacks.get(ChartboostCall.SECOND_CALL).shouldDisplayInterstitial(location);
            } else {
                return adapterInterstitialCallbacks.get(ChartboostCall.FIRST_CALL).shouldDisplayInterstitial(location);
            }
        }

        @Override
        public void didDisplayInterstitial(String location) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                adapterInterstitialCallbacks.get(ChartboostCall.SECOND_CALL).didDisplayInterstitial(location);
            } else {
                adapterInterstitialCallbacks.get(ChartboostCall.FIRST_CALL).didDisplayInterstitial(location);
            }
        }

        @Override
        public void didDismissInterstitial(String location) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                adapterInterstitialCallbacks.get(ChartboostCall.SECOND_CALL).didDismissInterstitial(location);
            } else {
                adapterInterstitialCallbacks.get(ChartboostCall.FIRST_CALL).didDismissInterstitial(location);
            }
        }

        @Override
        public void didCloseInterstitial(String location) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                adapterInterstitialCallbacks.get(ChartboostCall.SECOND_CALL).didCloseInterstitial(location);
            } else {
                adapterInterstitialCallbacks.get(ChartboostCall.FIRST_CALL).didCloseInterstitial(location);
            }
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                adapterInterstitialCallbacks.get(ChartboostCall.SECOND_CALL).didFailToLoadInterstitial(location, error);
            } else {
                adapterInterstitialCallbacks.get(ChartboostCall.FIRST_CALL).didFailToLoadInterstitial(location, error);
            }
        }

        @Override
        public void didCacheInterstitial(String location) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                adapterInterstitialCallbacks.get(ChartboostCall.SECOND_CALL).didCacheInterstitial(location);
            } else {
                adapterInterstitialCallbacks.get(ChartboostCall.FIRST_CALL).didCacheInterstitial(location);
            }
        }

        // Click-record failures are not passed on to any adapter.
        @Override
        public void didFailToRecordClick(String location, CBError.CBClickError error) {

        }

        // More-apps queries are answered from the interstitial map, so they reach non-rewarded
        // adapters.
        @Override
        public boolean shouldRequestMoreApps(String location) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                return adapterInterstitialCallbacks.get(ChartboostCall.SECOND_CALL).shouldRequestMoreApps(location);
            } else {
                return adapterInterstitialCallbacks.get(ChartboostCall.FIRST_CALL).shouldRequestMoreApps(location);
            }
        }

        @Override
        public boolean shouldDisplayMoreApps(String location) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                return adapterInterstitialCallbacks.get(ChartboostCall.SECOND_CALL).shouldDisplayMoreApps(location);
            } else {
                return adapterInterstitialCallbacks.get(ChartboostCall.FIRST_CALL).shouldDisplayMoreApps(location);
            }
        }

        // rewarded videos callbacks

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            // From here on, callbacks use the rewarded map, so a slot registered only through
            // setNonRewardedListener does not receive them.
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                return adapterRewardedCallbacks.get(ChartboostCall.SECOND_CALL).shouldDisplayRewardedVideo(location);
            } else {
                return adapterRewardedCallbacks.get(ChartboostCall.FIRST_CALL).shouldDisplayRewardedVideo(location);
            }
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                adapterRewardedCallbacks.get(ChartboostCall.SECOND_CALL).didCacheRewardedVideo(location);
            } else {
                adapterRewardedCallbacks.get(ChartboostCall.FIRST_CALL).didCacheRewardedVideo(location);
            }
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                adapterRewardedCallbacks.get(ChartboostCall.SECOND_CALL).didFailToLoadRewardedVideo(location, error);
            } else {
                adapterRewardedCallbacks.get(ChartboostCall.FIRST_CALL).didFailToLoadRewardedVideo(location, error);
            }
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                adapterRewardedCallbacks.get(ChartboostCall.SECOND_CALL).didDismissRewardedVideo(location);
            } else {
                adapterRewardedCallbacks.get(ChartboostCall.FIRST_CALL).didDismissRewardedVideo(location);
            }
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                adapterRewardedCallbacks.get(ChartboostCall.SECOND_CALL).didCloseRewardedVideo(location);
            } else {
                adapterRewardedCallbacks.get(ChartboostCall.FIRST_CALL).didCloseRewardedVideo(location);
            }
        }

        @Override
        public void didClickRewardedVideo(String location) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                adapterRewardedCallbacks.get(ChartboostCall.SECOND_CALL).didClickRewardedVideo(location);
            } else {
                adapterRewardedCallbacks.get(ChartboostCall.FIRST_CALL).didClickRewardedVideo(location);
            }
        }

        // The reward amount is passed through unchanged; the receiving adapter decides what to do
        // with it.
        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                adapterRewardedCallbacks.get(ChartboostCall.SECOND_CALL).didCompleteRewardedVideo(location, reward);
            } else {
                adapterRewardedCallbacks.get(ChartboostCall.FIRST_CALL).didCompleteRewardedVideo(location, reward);
            }
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                adapterRewardedCallbacks.get(ChartboostCall.SECOND_CALL).didDisplayRewardedVideo(location);
            } else {
                adapterRewardedCallbacks.get(ChartboostCall.FIRST_CALL).didDisplayRewardedVideo(location);
            }
        }

        // This video callback is routed through the rewarded map, not the interstitial one.
        @Override
        public void willDisplayVideo(String location) {
            if (ChartboostCall.SECOND_CALL.getCbLocation().equals(location)) {
                adapterRewardedCallbacks.get(ChartboostCall.SECOND_CALL).willDisplayVideo(location);
            } else {
                adapterRewardedCallbacks.get(ChartboostCall.FIRST_CALL).willDisplayVideo(location);
            }
        }
    };

    private ChartboostManager() {
    }

    /**
     * Package-private, so only classes in this package can reach the shared instance.
     */
    static synchronized ChartboostManager getInstance() {
        return INSTANCE;
    }

    /**
     * A repeat call returns before the UI-thread check. On the first call, consent is set to
     * NO_BEHAVIORAL before the SDK starts, whatever hasConsent would report, and the delegate is
     * installed before onCreate. The app id and signature come from whichever adapter calls init
     * first; values passed on later calls are ignored.
     */
    public synchronized void init(final Activity activity, final boolean testMode, final String appId, final String appSignature) {
        if (initialized) {
            return;
        }
        Util.ensureUiThread();

        Chartboost.setPIDataUseConsent(activity, Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
        Chartboost.startWithAppId(activity, appId, appSignature);
        // Test mode turns on full SDK logging; otherwise the INTEGRATION level is used.
        Chartboost.setLoggingLevel(testMode ? CBLogging.Level.ALL : CBLogging.Level.INTEGRATION);
        Chartboost.setShouldHideSystemUI(true);
        Chartboost.setDelegate(chartboostListener);
        Chartboost.onCreate(activity);

        // Set only after setup finishes, so if an earlier step throws, the next call runs the
        // whole sequence again.
        initialized = true;
    }

    /**
     * Outside IBA mode this always returns true. In IBA mode, a GDPR country returns the stored
     * consent for the provider named by the adapter's network name, and any other country returns
     * false.
     */
    public synchronized boolean hasConsent(final Adapter adapter) {
        if (!adapter.isIBAMode()) {
            return true;
        }

        AgeGateInfo ageGateInfo = adapter.getAgeGateInfo();
        if (ageGateInfo.isGdprCountry()) {
            return ageGateInfo.haveConsentForProvider(adapter.getNetworkName().toString());
        } else {
            return false;
        }
    }

    /**
     * Only the first delegate stored for a slot is kept, and a second adapter on the same slot is
     * silently ignored. Passing null leaves the slot open, so a later call can still fill it.
     */
    public synchronized void setNonRewardedListener(final ChartboostDelegate delegate, final ChartboostCall call) {
        if (adapterInterstitialCallbacks.get(call) == null) {
            adapterInterstitialCallbacks.put(call, delegate);
        }
    }

    public synchronized void setRewardedListener(final ChartboostDelegate delegate, final ChartboostCall call) {
        if (adapterRewardedCallbacks.get(call) == null) {
            adapterRewardedCallbacks.put(call, delegate);
        }
    }
}
