/*
 * Singleton that loads video offers for ad units through the publisher, shows one offer in a
 * separate video activity, and turns that activity's playback callbacks into publisher events,
 * rewards and per-unit app callbacks. init configures and starts the publisher; loadUnit then
 * either loads right away or queues the unit until the publisher reports it is enabled.
 * postLoadAdUnit fetches offers, passing the day's stored show counts, and keeps the list in
 * pendingOffers. showUnit resets the per-show flags, picks the first offer with a video URL,
 * records it in currentOffers, counts the show and launches the activity. The activity then calls
 * the interface methods below, where videoState and the per-show flags keep each event from being
 * reported twice in one show.
 */
package com.cybeto.sdk.adunit;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.AdUnit;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AdUnitManager implements Bee7VideoUnitActivity.Bee7VideoUnitInterface, AdUnit {
    private final String TAG = getClass().getName();
    /**
     * Prefix of the per-unit preferences file, named prefix + "_" + unitId, which holds the int
     * "totalCap" and its last-update time "totalCapTs".
     */
    private final String KEY_PREF_TOTAL_CAP = "bee7VUTotalCap";
    /**
     * Prefix of the per-unit preferences file that holds one int show count per offer id.
     */
    private final String KEY_PREF_OFFER_CAP = "bee7VUOfferCap";
    private static AdUnitManager instance = null;
    private Context context;
    /**
     * The four flags below are reset by every showUnit call. They make reward, click, impression
     * and completion reports happen at most once per show, except offerClicked, which is also
     * cleared when a click finishes or the activity resumes.
     */
    private boolean offerRewarded = false;
    private boolean offerClicked = false;
    private boolean offerImpressionSet = false;
    private boolean offerCompleted = false;
    /**
     * Starts as CLOSED, and onVideoEnd ignores calls in CLOSED, so an end only counts after
     * onVideoStart has moved the state on.
     */
    private OfferVideoState videoState = OfferVideoState.CLOSED;
    /**
     * Unit ids requested while the publisher was disabled, kept without duplicates and replayed by
     * the enable listener set in init.
     */
    private List<String> pendingLoadRequests = new ArrayList<>(1);
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One callbacks object per unit id; a later setAdUnitCallbacks for the same id replaces the
     * earlier one.
     */
    private Map<String, AdUnitCallbacks> callbacks = new HashMap<>(1);
    /**
     * Last successfully loaded offer list per unit. postLoadAdUnit removes it before each reload,
     * so a show during a reload finds no offers.
     */
    private Map<String, List<AppOffer>> pendingOffers = new HashMap<>(1);
    /**
     * Offer being shown per unit, read back through getCurrentAppOffer. Every access locks on the
     * map itself.
     */
    private Map<String, AppOffer> currentOffers = new HashMap<>(1);
    /**
     * Lifecycle state of each unit's video activity. Entries are overwritten but never removed,
     * and they decide reward eligibility and hasVisibleActivity.
     */
    private Map<String, ActivityState> activityStateMap = new HashMap<>(1);

    private AdUnitManager() {

    }

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls share one
     * instance.
     */
    public static AdUnitManager getInstance() {
        synchronized (AdUnitManager.class) {
            if (instance == null) {
                instance = new AdUnitManager();
            }
            return instance;
        }
    }

    /**
     * Must run before showUnit or any cap method, since they read context. Only the application
     * context is kept, so no activity is held past its life.
     */
    public void init(Context context, String apiKey) {
        this.context = context.getApplicationContext();
        DefaultPublisher.getInstance().setContext(context);
        DefaultPublisher.getInstance().setApiKey(apiKey);
        DefaultPublisher.getInstance().setOnEnableChangeListener(new OnEnableChangeListener() {
            @Override
            public void onEnableChange(boolean isEnabled) {
                Logger.debug(TAG, "Publisher enabled {0}", isEnabled);
                // Every queued unit is loaded once the publisher becomes enabled. The queue is
                // then cleared whichever value arrives, so a change to disabled drops queued
                // requests.
                if (isEnabled && !pendingLoadRequests.isEmpty()) {
                    for (String unitId : pendingLoadRequests) {
                        postLoadAdUnit(unitId, true);
                    }
                }
                pendingLoadRequests.clear();
            }
        });

        // Publisher start is posted to the main thread rather than run on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                DefaultPublisher.getInstance().start(new TaskFeedback<Boolean>() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onCancel() {
                        Logger.debug(TAG, "Canceled initialize publisher from ad unit manager");
                    }

                    @Override
                    public void onFinish(Boolean value) {
                        Logger.debug(TAG, "Initialized publisher from ad unit manager, enabled {0}", value);
                    }

                    @Override
                    public void onError(Exception error) {
                        Logger.debug(TAG, error, "Failed to initialize publisher from ad unit manager");
                    }

                    @Override
                    public void onResults(Boolean value) {}
                });
            }
        });
    }

    public void loadUnit(final String unitId) {
        Logger.debug(TAG, "Received load unit id request {0}", unitId);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The enabled check runs inside the posted task, so it sees the publisher's state
                // at the moment the task runs, not at call time.
                if (DefaultPublisher.getInstance().isEnabled()) {
                    postLoadAdUnit(unitId, true);
                } else {
                    if (!pendingLoadRequests.contains(unitId)) {
                        pendingLoadRequests.add(unitId);
                    }
                }
            }
        });
    }

    /**
     * Returns true once the activity launch has been scheduled, not once anything is on screen. A
     * failed launch is reported later through adUnitClosed.
     */
    public boolean showUnit(final String unitId) {
        Logger.debug(TAG, "Received show unit id request {0}", unitId);

        // The flags are reset before any check, so even a rejected call clears the previous show's
        // state.
        offerClicked = false;
        offerRewarded = false;
        offerImpressionSet = false;
        offerCompleted = false;
        videoState = OfferVideoState.CLOSED;

        if (!Utils.isOnline(context)) {
            Logger.debug(TAG, "Can't show unit, offline");
            return false;
        }

        if (!DefaultPublisher.getInstance().isEnabled()) {
            Logger.debug(TAG, "Can't show unit, disabled");
            return false;
        }

        if (!pendingOffers.containsKey(unitId)) {
            Logger.debug(TAG, "Can't show unit, no offers");
            return false;
        } else if (pendingOffers.get(unitId).isEmpty()) {
            Logger.debug(TAG, "Can't show unit, no offers");
            return false;
        }

        // The list is not consumed. Repeated shows pick the same first offer that has a video URL
        // until the unit is reloaded.
        final AppOffer offer = getValidVideoOffer(pendingOffers.get(unitId));
        if (offer == null) {
            Logger.debug(TAG, "Can't show unit, empty offer");
            return false;
        }

        synchronized (currentOffers) {
            currentOffers.put(unitId, offer);
        }

        Logger.debug(TAG, "Show offer {0}", offer.getId());
        // STARTING counts as visible, so the reward check passes before the activity reaches
        // onResume.
        activityStateMap.put(unitId, ActivityState.STARTING);
        // The show is counted when the launch is scheduled, so a launch that later fails still
        // adds to today's caps.
        incrementDailyCap(offer.getId(), unitId);

        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, Bee7VideoUnitActivity.class);
                intent.putExtra("adUnitId", unitId);
                // NEW_TASK is needed because context is the application context, not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    Logger.debug(TAG, e, "Failed to start video activity");
                    if (callbacks.containsKey(unitId)) {
                        callbacks.get(unitId).adUnitClosed(unitId);
                    }
                }
            }
        });

        return true;
    }

    /**
     * Returns null while the publisher is disabled.
     */
    public GameWallConfiguration.VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        GameWallConfiguration.VideoPrequalGlobalConfig config = null;
        if (DefaultPublisher.getInstance().isEnabled()) {
            config = DefaultPublisher.getInstance().getVideoPrequalGlobalConfig();
        }
        return config;
    }

    /**
     * Returns null while the publisher is disabled. Otherwise it casts the unit's config to the
     * video config type.
     */
    public PublisherConfiguration.VideoAdUnitConfig getVideoAdUnitConfig(String adUnitId) {
        PublisherConfiguration.VideoAdUnitConfig config = null;
        if (DefaultPublisher.getInstance().isEnabled()) {
            config = (PublisherConfiguration.VideoAdUnitConfig) DefaultPublisher.getInstance().getAdUnitConfig(adUnitId).getConfig();
        }
        return config;
    }

    public AppOffer getCurrentAppOffer(String adUnitId) {
        synchronized (currentOffers) {
            if (currentOffers.containsKey(adUnitId)) {
                return currentOffers.get(adUnitId);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the first offer with a non-empty video URL in list order, or null when there is none
     * or the list is empty.
     */
    private AppOffer getValidVideoOffer(List<AppOffer> offers) {
        AppOffer validOffer = null;
        for (AppOffer offer : offers) {
            if (Utils.hasText(offer.getVideoUrl())) {
                validOffer = offer;
                break;
            }
        }
        return validOffer;
    }

    /**
     * sendEvent controls both the load-request event and the app callbacks below; both callers in
     * this class pass true.
     */
    private void postLoadAdUnit(final String unitId, final boolean sendEvent) {
        Logger.debug(TAG, "Post load unit {0}", unitId);
        pendingOffers.remove(unitId);

        if (sendEvent) {
            Logger.debug(TAG, "postLoadVideoAdUnit {0}", unitId);
            DefaultPublisher.getInstance().onVideoAdLoadRequest(unitId);
        }

        // getDailyCap is evaluated before getOfferCaps, so a day change clears both files first
        // and the per-offer map then comes back empty. The test flag is true only for the literal
        // unit id "VIDEO_AD_TEST".
        DefaultPublisher.getInstance().postLoadVideoAdUnit(unitId, getDailyCap(unitId),
            getOfferCaps(unitId), "VIDEO_AD_TEST".equals(unitId), new TaskFeedback<List<AppOffer>>() {
            @Override
            public void onStart() {
                Logger.debug(TAG, "Started loading ad unit {0}", unitId);
            }

            @Override
            public void onCancel() {
                Logger.debug(TAG, "Failed to ad unit offers {0}", unitId);
                if (sendEvent && callbacks.containsKey(unitId)) {
                    callbacks.get(unitId).adLoadFailed(unitId);
                }
            }

            @Override
            public void onFinish(List<AppOffer> offers) {
                // A null or empty list counts as a failure, and pendingOffers stays without an
                // entry for the unit.
                if (offers == null || offers.isEmpty()) {
                    Logger.debug(TAG, "Failed to load ad unit offers, no offers {0}", unitId);
                    if (sendEvent && callbacks.containsKey(unitId)) {
                        callbacks.get(unitId).adLoadFailed(unitId);
                    }
                } else {
                    Logger.debug(TAG, "Added pending offers for {0}", unitId);
                    pendingOffers.put(unitId, offers);
                    if (sendEvent && callbacks.containsKey(unitId)) {
                        callbacks.get(unitId).adLoaded(unitId);
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                Logger.debug(TAG, error, "Failed to ad unit offers {0}", unitId);
                if (sendEvent && callbacks.containsKey(unitId)) {
                    callbacks.get(unitId).adLoadFailed(unitId);
                }
            }

            @Override
            public void onResults(List<AppOffer> appOffers) {}
        });
    }

    /**
     * Returns the stored show count only when its timestamp falls on the same local calendar day
     * as now. Example: a timestamp from the previous day formats to a different yyyyMMdd string,
     * so both cap files are cleared and 0 is returned. A missing count, or a zero timestamp,
     * returns 0 without clearing anything.
     */
    private int getDailyCap(String unitId) {
        int totalCap = 0;

        String sharedPrefsKeyTotalCap = KEY_PREF_TOTAL_CAP + "_" + unitId;
        String sharedPrefsKeyOfferCap = KEY_PREF_OFFER_CAP + "_" + unitId;

        if (context.getSharedPreferences(sharedPrefsKeyTotalCap, 0).contains("totalCap")) {
            long timestamp = context.getSharedPreferences(sharedPrefsKeyTotalCap, 0).getLong("totalCapTs", 0);
            if (timestamp != 0) {
                // DateFormat formats in the device's default time zone, so the day boundary is
                // local midnight.
                String periodKey = "yyyyMMdd";
                String tsStr1 = DateFormat.format(periodKey, timestamp).toString();
                String tsStr2 = DateFormat.format(periodKey, System.currentTimeMillis()).toString();
                if (tsStr1.equals(tsStr2)) {
                    totalCap = context.getSharedPreferences(sharedPrefsKeyTotalCap, 0).getInt("totalCap", 0);
                    Logger.debug(TAG, "Total daily cap {0}", totalCap);
                } else {
                    Logger.debug(TAG, "Resetting daily cap");
                    context.getSharedPreferences(sharedPrefsKeyTotalCap, 0).edit().clear().commit();
                    context.getSharedPreferences(sharedPrefsKeyOfferCap, 0).edit().clear().commit();
                }
            }
        }

        return totalCap;
    }

    /**
     * Copies every entry of the per-offer file, casting each value to Integer. incrementDailyCap
     * writes only ints there. An empty file gives an empty map.
     */
    private Map<String, Integer> getOfferCaps(String unitId) {
        String sharedPrefsKeyOfferCap = KEY_PREF_OFFER_CAP + "_" + unitId;
        Map<String, ?> allCaps = context.getSharedPreferences(sharedPrefsKeyOfferCap, 0).getAll();

        Map<String, Integer> offerCaps = new HashMap<>(2);
        if (allCaps != null && !allCaps.isEmpty()) {
            for (Map.Entry<String, ?> cap : allCaps.entrySet()) {
                offerCaps.put(cap.getKey(), (Integer) cap.getValue());
            }
            Logger.debug(TAG, "Offer caps {0}", offerCaps);
        }

        return offerCaps;
    }

    /**
     * Example: a stored total of 2 becomes 3, and an offer shown for the first time goes from 0 to
     * 1. The timestamp is refreshed on every show, so the day of the last show decides when
     * getDailyCap resets.
     */
    private void incrementDailyCap(String offerId, String unitId) {
        int totalCap = 0;

        String sharedPrefsKeyOfferCap = KEY_PREF_OFFER_CAP + "_" + unitId;
        String sharedPrefsKeyTotalCap = KEY_PREF_TOTAL_CAP + "_" + unitId;

        if (context.getSharedPreferences(sharedPrefsKeyTotalCap, 0).contains("totalCap")) {
            totalCap = context.getSharedPreferences(sharedPrefsKeyTotalCap, 0).getInt("totalCap", 0);
        }
        totalCap += 1;
        Logger.debug(TAG, "Incremented daily cap {0}", totalCap);

        context.getSharedPreferences(sharedPrefsKeyTotalCap, 0).edit().putInt("totalCap", totalCap).commit();
        context.getSharedPreferences(sharedPrefsKeyTotalCap, 0).edit().putLong("totalCapTs",
            System.currentTimeMillis()).commit();

        int offerCap = 0;
        if (context.getSharedPreferences(sharedPrefsKeyOfferCap, 0).contains(offerId)) {
            offerCap = context.getSharedPreferences(sharedPrefsKeyOfferCap, 0).getInt(offerId, 0);
        }
        offerCap += 1;
        Logger.debug(TAG, "Incremented offer cap {0}", offerCap);
        context.getSharedPreferences(sharedPrefsKeyOfferCap, 0).edit().putInt(offerId, offerCap).commit();
    }

    /**
     * While a previous click's offer start is still pending, a new click only runs onFinished.
     * Every outcome of the start clears offerClicked and runs onFinished, and exceptions from
     * onFinished are logged, not rethrown.
     */
    private void handleOfferClick(final String unitId, AppOfferWithResult offerWithResult, final Callable<Void> onFinished) {
        if (offerClicked) {
            Logger.debug(TAG, "Offer already clicked");
            if (onFinished != null) {
                try {
                    onFinished.call();
                } catch (Exception e) {
                    Logger.debug(TAG, e, "Failed to call on finished");
                }
            }
            return;
        }

        offerClicked = true;
        DefaultPublisher.getInstance().startAppOffer(offerWithResult.getAppOffer(), offerWithResult, unitId, new TaskFeedback<Void>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
                Logger.debug(TAG, "Canceled start offer");
                offerClicked = false;
                if (onFinished != null) {
                    try {
                        onFinished.call();
                    } catch (Exception e) {
                        Logger.debug(TAG, e, "Failed to call on finished");
                    }
                }
            }

            @Override
            public void onResults(Void aVoid) {
            }

            @Override
            public void onFinish(Void aVoid) {
                Logger.debug(TAG, "Finished start offer");
                offerClicked = false;
                if (onFinished != null) {
                    try {
                        onFinished.call();
                    } catch (Exception e) {
                        Logger.debug(TAG, e, "Failed to call on finished");
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                Logger.debug(TAG, "Failed to start offer");
                offerClicked = false;
                if (onFinished != null) {
                    try {
                        onFinished.call();
                    } catch (Exception e) {
                        Logger.debug(TAG, e, "Failed to call on finished");
                    }
                }
            }
        });
    }

    /**
     * True only while the unit's activity is STARTING or RESUMED. A unit with no recorded state
     * counts as not visible.
     */
    private boolean isAdUnitActivityVisible(String unitId) {
        if (!activityStateMap.isEmpty() && activityStateMap.containsKey(unitId)) {
            ActivityState state = activityStateMap.get(unitId);
            if (state == ActivityState.STARTING || state == ActivityState.RESUMED) {
                return true;
            }
        }

        return false;
    }

    public void setAdUnitCallbacks(String unitId, AdUnitCallbacks callbacks) {
        this.callbacks.put(unitId, callbacks);
    }

    @Override
    public void onVideoEnd(final int watchedPercent, boolean muted, final String unitId, final AppOfferWithResult offerWithResult) {
        if (videoState == OfferVideoState.ENDED) {
            Logger.debug(TAG, "onVideoEnd, ended before");
            return;
        } else if (videoState == OfferVideoState.CLOSED) {
            Logger.debug(TAG, "onVideoEnd, closed before");
            return;
        } else {
            Logger.debug(TAG, "onVideoEnd {0}", videoState);
            videoState = OfferVideoState.ENDED;
        }

        if (offerWithResult != null && offerWithResult.getAppOffer() != null) {
            if (!offerCompleted && watchedPercent >= 90) {
                DefaultPublisher.getInstance().onVideoAdViewCompleted(offerWithResult.getAppOffer().getId(), unitId);
                offerCompleted = true;
            }

            if (watchedPercent > 0) {
                DefaultPublisher.getInstance().onVideoPrequalificationWatched(offerWithResult.getAppOffer().getId(),
                    watchedPercent >= 90 ? 100 : watchedPercent, offerWithResult.getAppOffer().getVideoReward(), unitId);
            }

            // The visibility check means an end reported after onPause has set PAUSED in
            // activityStateMap gives no reward.
            if (watchedPercent >= 90 && !offerRewarded && callbacks.containsKey(unitId) && isAdUnitActivityVisible(unitId)) {
                offerRewarded = true;
                Reward reward = DefaultPublisher.getInstance().generateVideoReward(offerWithResult.getAppOffer(), unitId);
                callbacks.get(unitId).adRewarded(unitId, reward);
            }

            DefaultPublisher.getInstance().forceSendEvents();
        }
    }

    @Override
    public void onVideoStart(String unitId, AppOfferWithResult offerWithResult) {
        if (videoState == OfferVideoState.STARTED) {
            Logger.debug(TAG, "onVideoStarted, started before");
            return;
        } else {
            Logger.debug(TAG, "onVideoEnd {0}", videoState);
            videoState = OfferVideoState.STARTED;
        }

        if (!offerImpressionSet) {
            offerImpressionSet = true;
            List<AppOfferWithResult> list = new ArrayList<>(1);
            list.add(offerWithResult);
            DefaultPublisher.getInstance().onAppOffersImpression(list, unitId);
        }

        DefaultPublisher.getInstance().onVideoStartEvent(offerWithResult.getAppOffer().getId(), unitId);
    }

    @Override
    public void onError(String error, boolean critical, String unitId, AppOfferWithResult offerWithResult, int watchedPercent) {
        if (videoState == OfferVideoState.FAILED) {
            Logger.debug(TAG, "onError, failed before");
            return;
        }

        if (watchedPercent > 0) {
            DefaultPublisher.getInstance().onVideoPrequalificationWatched(offerWithResult.getAppOffer().getId(),
                watchedPercent, offerWithResult.getAppOffer().getVideoReward(), unitId);
        }

        Logger.debug(TAG, "onError {0}", videoState);
        videoState = OfferVideoState.FAILED;
        DefaultPublisher.getInstance().onVideoFailedEvent(offerWithResult.getAppOffer().getId(), error, unitId, critical);
    }

    @Override
    public void onVideoMute(boolean muteEnabled, String unitId, AppOfferWithResult offerWithResult) {
        DefaultPublisher.getInstance().onVideoMuteEvent(offerWithResult.getAppOffer().getId(), muteEnabled, unitId);
    }

    @Override
    public void onClose(final String unitId, final AppOfferWithResult offerWithResult, int watchedPercent) {
        Logger.debug(TAG, "onClose {0}", videoState);
        videoState = OfferVideoState.CLOSED;

        if (offerWithResult != null && offerWithResult.getAppOffer() != null) {
            if (watchedPercent > 0 && watchedPercent < 90) {
                DefaultPublisher.getInstance().onVideoPrequalificationWatched(offerWithResult.getAppOffer().getId(),
                    watchedPercent, offerWithResult.getAppOffer().getVideoReward(), unitId);
            }

            DefaultPublisher.getInstance().onVideoClosed(offerWithResult.getAppOffer().getId(), unitId);
        }

        if (callbacks.containsKey(unitId)) {
            callbacks.get(unitId).adUnitClosed(unitId);
        }
    }

    @Override
    public void onEndScreenClick(String unitId, AppOfferWithResult offerWithResult, Callable<Void> onFinished) {
        Logger.debug(TAG, "onEndScreenClick {0}", videoState);
        videoState = OfferVideoState.CLICKED;
        handleOfferClick(unitId, offerWithResult, onFinished);
    }

    @Override
    public void onVideoScreenClick(String unitId, AppOfferWithResult offerWithResult, Callable<Void> onFinished) {
        Logger.debug(TAG, "onVideoScreenClick {0}", videoState);
        videoState = OfferVideoState.CLICKED;
        handleOfferClick(unitId, offerWithResult, onFinished);
    }

    @Override
    public void onVideoReplay(String unitId, AppOfferWithResult offerWithResult) {
        Logger.debug(TAG, "onVideoReplay {0}", videoState);
        DefaultPublisher.getInstance().onVideoReplayEvent(offerWithResult.getAppOffer().getId(), unitId);
    }

    @Override
    public void onPause(int watchedPercent, String unitId, AppOfferWithResult offerWithResult) {
        Logger.debug(TAG, "onPause {0}", activityStateMap.get(unitId));
        activityStateMap.put(unitId, ActivityState.PAUSED);

        if (videoState == OfferVideoState.CLOSED) {
            Logger.debug(TAG, "onPause, closed before");
            return;
        }

        if (watchedPercent > 0 && watchedPercent < 90) {
            DefaultPublisher.getInstance().onVideoPaused(offerWithResult.getAppOffer().getId(),
                unitId, watchedPercent);
        }

        // Prequalification is reported only while playing or after a click, so a repeated pause
        // does not report the same progress twice.
        if (watchedPercent > 0 && watchedPercent < 90 && (videoState == OfferVideoState.STARTED
            || videoState == OfferVideoState.CLICKED)) {
            DefaultPublisher.getInstance().onVideoPrequalificationWatched(offerWithResult.getAppOffer().getId(),
                watchedPercent, offerWithResult.getAppOffer().getVideoReward(), unitId);
        }

        // The publisher is paused on every call that gets past the CLOSED check, including
        // repeated pauses.
        DefaultPublisher.getInstance().pause();

        if (videoState == OfferVideoState.PAUSED) {
            Logger.debug(TAG, "onPause, paused before");
            return;
        } else if (videoState == OfferVideoState.CLICKED) {
            Logger.debug(TAG, "onPause, clicked before");
            return;
        } else {
            Logger.debug(TAG, "onPause {0}", videoState);
            videoState = OfferVideoState.PAUSED;
        }
    }

    @Override
    public void onResume(String unitId) {
        Logger.debug(TAG, "onResume {0}", activityStateMap.get(unitId));
        activityStateMap.put(unitId, ActivityState.RESUMED);
        offerClicked = false;
    }

    @Override
    public void onDestroy(String unitId) {
        Logger.debug(TAG, "onDestroy {0}", activityStateMap.get(unitId));
        activityStateMap.put(unitId, ActivityState.DESTROYED);
    }

    @Override
    public void onVideoClickEnabled(String unitId, AppOfferWithResult offerWithResult, int watchedPercent) {
        Logger.debug(TAG, "onVideoClickEnabled {0} {1} {2}", unitId, offerWithResult.getAppOffer().getId(), watchedPercent);
        if (!offerCompleted) {
            DefaultPublisher.getInstance().onVideoAdPartViewCompleted(offerWithResult.getAppOffer().getId(), unitId, watchedPercent);
            offerCompleted = true;
        }
    }

    @Override
    public boolean hasVisibleActivity() {
        boolean hasVisibleActivity = false;

        if (!activityStateMap.isEmpty()) {
            for (Map.Entry<String, ActivityState> entry : activityStateMap.entrySet()) {
                if (entry.getValue() == ActivityState.STARTING || entry.getValue() == ActivityState.RESUMED) {
                    hasVisibleActivity = true;
                    break;
                }
            }
        }

        return hasVisibleActivity;
    }

    private enum OfferVideoState {
        STARTED, PAUSED, ENDED, FAILED, CLOSED, CLICKED
    }

    /**
     * adUnitClosed is called both when the activity closes and when its launch fails in showUnit.
     */
    public interface AdUnitCallbacks {
        public void adLoaded(String unitId);
        public void adLoadFailed(String unitId);
        public void adRewarded(String unitId, Reward reward);
        public void adUnitClosed(String unitId);
    }
}
