/*
 * Static facade for loading and showing video ad units through the AdUnitManager singleton,
 * translating its callbacks into VideoAdUnitCallbacks. loadUnit registers a per-unit listener with
 * the manager before asking it to load. That listener sends each event to the callback registered
 * for that unit id or, when the id has no entry, to the single deprecated global callback. Both
 * callback stores are read and written under callbacksLock, so the target is chosen when an event
 * arrives, not when loadUnit was called.
 */
package com.cybeto.sdk.adunit;

import android.content.Context;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.util.Logger;

import java.util.HashMap;
import java.util.Map;

public final class VideoAdUnit implements NonObfuscatable {
    
    public static final String VIDEO_AD_ID = "VIDEO_AD";
    public static final String VIDEO_AD_ID_PREMIUM = "VIDEO_AD_PREMIUM";
    public static final String TEST_VIDEO_AD_ID = "VIDEO_AD_TEST";
    /**
     * Global listener used for any unit id that has no entry in adUnitCallbacksMap; when it is
     * null, such events are dropped.
     */
    private static VideoAdUnitCallbacks callbacks;
    private static Object callbacksLock = new Object();
    /**
     * Per-unit listeners keyed by ad unit id, created lazily on first registration; until then it
     * stays null, which the routing code treats like an empty map.
     */
    private static Map<String, VideoAdUnitCallbacks> adUnitCallbacksMap;
    
    public static interface VideoAdUnitCallbacks extends NonObfuscatable {

        void loadFailed(String unitZoneId);
        
        void loadSucceeded(String unitZoneId);
        
        void issueReward(String unitZoneId, int points);
        
        void unitClosed(String unitZoneId);

    }

    public synchronized static void init(Context context, String apiKey) {
        AdUnitManager.getInstance().init(context, apiKey);
    }

    public synchronized static void loadUnit(final String adUnitId) {
        Logger.debug("TAG", "loadUnit {0}", adUnitId);

        // The anonymous listener captures adUnitId, so each of its four methods looks up the map
        // with the requested id, not with the unitZoneId the manager passes back. A key that is
        // present with a null value silences that unit: neither its listener nor the global one is
        // called.
        AdUnitManager.getInstance().setAdUnitCallbacks(adUnitId, new AdUnitManager.AdUnitCallbacks() {

            public void adLoaded(String unitZoneId) {
                synchronized (callbacksLock) {
                    if (adUnitCallbacksMap == null || !adUnitCallbacksMap.containsKey(adUnitId)) {
                        if (callbacks != null) callbacks.loadSucceeded(unitZoneId);
                    } else {
                        VideoAdUnitCallbacks videoAdUnitCallbacks = adUnitCallbacksMap.get(adUnitId);
                        if (videoAdUnitCallbacks != null) videoAdUnitCallbacks.loadSucceeded(unitZoneId);
                    }
                }
            }

            public void adLoadFailed(String unitZoneId) {
                synchronized (callbacksLock) {
                    if (adUnitCallbacksMap == null || !adUnitCallbacksMap.containsKey(adUnitId)) {
                        if (callbacks != null) callbacks.loadFailed(unitZoneId);
                    } else {
                        VideoAdUnitCallbacks videoAdUnitCallbacks = adUnitCallbacksMap.get(adUnitId);
                        if (videoAdUnitCallbacks != null) videoAdUnitCallbacks.loadFailed(unitZoneId);
                    }                }
            }

            public void adRewarded(String unitZoneId, Reward reward) {
                synchronized (callbacksLock) {
                    if (adUnitCallbacksMap == null || !adUnitCallbacksMap.containsKey(adUnitId)) {
                        // A null reward is reported as 0 points instead of failing.
                        if (callbacks != null) callbacks.issueReward(unitZoneId, reward != null ? reward.getVirtualCurrencyAmount() : 0);
                    } else {
                        VideoAdUnitCallbacks videoAdUnitCallbacks = adUnitCallbacksMap.get(adUnitId);
                        if (videoAdUnitCallbacks != null) videoAdUnitCallbacks.issueReward(unitZoneId, reward != null ? reward.getVirtualCurrencyAmount() : 0);
                    }
                }
            }

            public void adUnitClosed(String unitZoneId) {
                synchronized (callbacksLock) {
                    if (adUnitCallbacksMap == null || !adUnitCallbacksMap.containsKey(adUnitId)) {
                        if (callbacks != null) callbacks.unitClosed(unitZoneId);
                    } else {
                        VideoAdUnitCallbacks videoAdUnitCallbacks = adUnitCallbacksMap.get(adUnitId);
                        if (videoAdUnitCallbacks != null) videoAdUnitCallbacks.unitClosed(unitZoneId);
                    }                }
            }

        });
        // The listener is registered before the load is requested, so events raised by this load
        // have a listener from this class in place.
        AdUnitManager.getInstance().loadUnit(adUnitId);
    }
    
    /**
     * Shows video ad unit if available.
     *
     * @return flag indicating whether unit is available for showing or not.
     */
    public synchronized static boolean showUnit(String adUnitId) {
        return AdUnitManager.getInstance().showUnit(adUnitId);
    }

    @Deprecated
    public synchronized static void setVideoAdUnitCallbacks(VideoAdUnitCallbacks callbacks) {
        VideoAdUnit.callbacks = callbacks;
    }

    /**
     * Replaces any earlier listener for the same id. It takes callbacksLock as well as the class
     * lock because event routing holds only callbacksLock. Passing null keeps the key, which mutes
     * that unit instead of falling back to the global listener.
     */
    public synchronized static void setVideoAdUnitCallbacks(String adUnitId, VideoAdUnitCallbacks videoAdUnitCallbacks) {
        synchronized (callbacksLock) {
            if (adUnitCallbacksMap == null) adUnitCallbacksMap = new HashMap<String, VideoAdUnitCallbacks>(2);
            adUnitCallbacksMap.put(adUnitId, videoAdUnitCallbacks);
        }
    }

}
