package com.cybeto.sdk.publisher;

import android.content.Context;

import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Triplet;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The publisher: starts its worker (advertising id, stored state, configuration from the backend)
 * and hands the ad units' offers and events to it. Called on the main thread.
 */
public class DefaultPublisher implements Publisher {

    private static final String TAG = DefaultPublisher.class.getName();
    private static DefaultPublisher instance;

    private Context context;
    private String apiKey;
    private OnEnableChangeListener onEnableChangeListener;
    private PublisherWorker worker;
    private PublisherConfiguration config;
    private PromoConfiguration promoConfig;

    /**
     * Synchronized so two threads never build two instances; the one instance lives as long as the
     * process.
     */
    public static synchronized DefaultPublisher getInstance() {
        if (instance == null) {
            instance = new DefaultPublisher();
        }
        return instance;
    }

    public void setContext(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setOnEnableChangeListener(OnEnableChangeListener onEnableChangeListener) {
        this.onEnableChangeListener = onEnableChangeListener;
    }

    /**
     * False until a configuration has been loaded or fetched.
     */
    public boolean isEnabled() {
        return config != null && config.isEnabled();
    }

    private void setConfig(PublisherConfiguration newConfig) {
        // The listener hears only real changes: a new configuration with the same enabled state
        // fires nothing.
        boolean wasEnabled = isEnabled();
        config = newConfig;
        if (onEnableChangeListener != null && wasEnabled != isEnabled()) {
            onEnableChangeListener.onEnableChange(isEnabled());
        }
    }

    /**
     * Starts once: reads the advertising id, loads the stored configuration (a tampered one is
     * refused and left unused), then fetches a new one; feedback finishes with the enabled state.
     * Each start is a session that the re-engage notifications count.
     */
    public void start(final TaskFeedback<Boolean> feedback) {
        // A second call does not start again; it answers at once with the current state, even
        // while the first start is still running.
        if (worker != null) {
            feedback.onFinish(isEnabled());
            return;
        }
        // Only the first start call gets here, so this instance counts one session.
        ReengageNotificationManager.getIt().updatePublisherSessionCnt(context);
        worker = new PublisherWorker();
        worker.setContext(context);
        worker.setApiKey(apiKey);
        worker.init();
        // Every outcome of the advertising id lookup goes on to load the state, so a missing id
        // never stops the start.
        worker.postRetrieveAdvertisingInfo(true, new Feedback<AdvertisingIdClient.Info>() {
            public void onFinish(AdvertisingIdClient.Info info) {
                worker.setAdvertisingId(info.getId());
                worker.setAdvertisingOptOut(info.isLimitAdTrackingEnabled());
                loadState(feedback);
            }

            public void onCancel() {
                loadState(feedback);
            }

            public void onError(Exception error) {
                loadState(feedback);
            }
        });
    }

    private void loadState(final TaskFeedback<Boolean> feedback) {
        // The worker runs from here on, after the advertising id step whatever its outcome.
        worker.start();
        worker.postLoadState(new Feedback<Triplet<PublisherConfiguration, Set<String>, PromoConfiguration>>() {
            public void onFinish(Triplet<PublisherConfiguration, Set<String>, PromoConfiguration> state) {
                // A null state, with nothing stored, keeps the configuration as it was and goes on
                // to the fetch.
                if (state != null) {
                    setConfig(state.first);
                    promoConfig = state.third;
                }
                fetchConfig(feedback);
            }

            public void onError(Exception error) {
                // A refused stored state still leads to the fetch, with the configuration left as
                // it was.
                Logger.debug(TAG, error, "Stored state refused");
                fetchConfig(feedback);
            }
        });
    }

    private void fetchConfig(final TaskFeedback<Boolean> feedback) {
        // The configuration held now, null if none was loaded, goes with the request.
        worker.postFetchNewConfig(config, new Feedback<PublisherConfiguration>() {
            public void onFinish(PublisherConfiguration newConfig) {
                setConfig(newConfig);
                // Notifications are scheduled from the new configuration, and events are queued
                // before the caller learns the enabled state.
                ReengageNotificationManager.getIt().scheduleNewNotifications(context, newConfig);
                worker.postSendEventsToBackEnd();
                feedback.onFinish(isEnabled());
            }

            // A cancelled or failed fetch keeps the loaded configuration, so isEnabled stays as it
            // was.
            public void onCancel() {
                feedback.onCancel();
            }

            public void onError(Exception error) {
                feedback.onError(error);
            }
        });
    }

    /**
     * Fetches the configuration again from the backend, at the backend URL as it is set now.
     */
    public void forceRefresheConfiguration(TaskFeedback<Boolean> feedback) {
        // Needs start to have run, since the worker is created there.
        worker.forceRefresheUrls();
        fetchConfig(feedback);
    }

    public PublisherConfiguration.BannerNotificationConfig getBannerNotificationConfig() {
        // Null when the configuration has no "bannerNotificationConfig".
        return config.getBannerNotificationConfig();
    }

    /**
     * Up to count of the game wall's offers that a banner notification may show, none while the
     * publisher is disabled; withVideo, mtu and carrier narrow nothing here.
     */
    public List<AppOffer> getNextOffersForBannerNotification(int count, boolean withVideo, int mtu, boolean carrier) {
        List<AppOffer> offers = new ArrayList<AppOffer>();
        PublisherConfiguration.AdUnitConfig gameWall = isEnabled() ? getAdUnitConfig("GAMEWALL_AD") : null;
        if (gameWall != null) {
            for (PublisherConfiguration.Advertiser advertiser : gameWall.getOffers()) {
                // Offers go in the unit's order until count is reached; disabled advertisers are
                // skipped without taking a slot.
                if (offers.size() < count && !config.getDisabledAdvertisers().contains(advertiser.getId())) {
                    offers.add(advertiser.getAppOffer());
                }
            }
        }
        return offers;
    }

    public PublisherConfiguration.AdUnitConfig getAdUnitConfig(String adUnitId) {
        // Null for a unit id the configuration does not have.
        return config.getAdUnitsConfig().get(adUnitId);
    }

    public GameWallConfiguration.VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        PublisherConfiguration.AdUnitConfig gameWall = getAdUnitConfig("GAMEWALL_AD");
        // AdUnitConfig always builds a GameWallConfiguration for this id, so the cast holds.
        return gameWall != null ? ((GameWallConfiguration) gameWall.getConfig()).getVideoPrequalGlobalConfig() : null;
    }

    /**
     * The unit's offers with a video, finishing with none once the unit's daily cap is reached;
     * an offer that reached its own daily cap is left out. The test unit has no caps.
     */
    public void postLoadVideoAdUnit(String adUnitId, int dailyCap, Map<String, Integer> offerCaps, boolean test,
                                    TaskFeedback<List<AppOffer>> feedback) {
        PublisherConfiguration.AdUnitConfig unit = config.getAdUnitsConfig().get(adUnitId);
        if (unit == null) {
            // A unit the configuration lacks is a cancel, not an error.
            feedback.onCancel();
            return;
        }
        // Every unit other than GAMEWALL_AD holds a VideoAdUnitConfig, so this cast holds for
        // video unit ids.
        PublisherConfiguration.VideoAdUnitConfig unitConfig = (PublisherConfiguration.VideoAdUnitConfig) unit.getConfig();
        List<AppOffer> offers = new ArrayList<AppOffer>();
        // dailyCap here is the unit's shows so far today: with a cap of 5, 4 shows still let
        // offers through and 5 give none.
        if (test || unitConfig.getDailyCap() == 0 || dailyCap < unitConfig.getDailyCap()) {
            for (PublisherConfiguration.Advertiser advertiser : unit.getOffers()) {
                Integer shown = offerCaps.get(advertiser.getId());
                // The same rule per offer: no count yet, or a count below the offer cap, keeps it.
                // Disabled advertisers are dropped even in test.
                if (!config.getDisabledAdvertisers().contains(advertiser.getId()) && (test
                        || unitConfig.getOfferDailyCap() == 0 || shown == null || shown < unitConfig.getOfferDailyCap())) {
                    offers.add(advertiser.getAppOffer());
                }
            }
        }
        Logger.debug(TAG, "Loaded {0} offers for {1}, daily cap {2}", offers.size(), adUnitId, dailyCap);
        feedback.onFinish(offers);
    }

    /**
     * Resolves the offer's click on the backend and opens where it leads.
     */
    public void startAppOffer(AppOffer appOffer, AppOfferWithResult offerWithResult, String adUnitId,
                              final TaskFeedback<Void> feedback) {
        worker.postStartAppOffer(appOffer.getId(), ((AppOfferImpl) appOffer).getConfiguration(), offerWithResult,
                config, System.currentTimeMillis(), adUnitId, new Feedback<Boolean>() {
                    // pendingInstall is not passed on; the caller's feedback finishes with null.
                    public void onFinish(Boolean pendingInstall) {
                        feedback.onFinish(null);
                    }

                    public void onCancel() {
                        feedback.onCancel();
                    }

                    public void onError(Exception error) {
                        feedback.onError(error);
                    }
                });
    }

    /**
     * The offer's video reward in points, and in the game's currency at the exchange rate.
     */
    public Reward generateVideoReward(AppOffer appOffer, String adUnitId) {
        Reward reward = new Reward(appOffer.getVideoReward(), appOffer.getId(), appOffer.getCampaignId());
        // Rounded up: 3 points at rate 0.5 give 1.5, so 2 in the game's currency.
        reward.setVirtualCurrencyAmount((int) Math.ceil(appOffer.getVideoReward() * config.getExchangeRate()));
        return reward;
    }

    public void onAppOffersImpression(List<AppOfferWithResult> offers, String adUnitId) {
        // No feedback is wanted for impressions.
        worker.postAppOffersImpression(offers, adUnitId, config, null);
    }

    public void onVideoAdLoadRequest(String adUnitId) {
        worker.fireVideoAdUnitLoadRequest(adUnitId);
    }

    public void onVideoStartEvent(String appId, String adUnitId) {
        worker.fireVideoStartEvent(appId, config, adUnitId);
    }

    public void onVideoPrequalificationWatched(String appId, int percent, int videoReward, String adUnitId) {
        worker.postVideoWatchedEvent(appId, percent, videoReward, config, adUnitId);
    }

    public void onVideoAdViewCompleted(String appId, String adUnitId) {
        worker.fireVideoAdViewCompleted(appId, adUnitId, config);
    }

    public void onVideoAdPartViewCompleted(String appId, String adUnitId, int percent) {
        worker.fireVideoAdVPartViewCompleted(appId, adUnitId, percent, config);
    }

    public void onVideoFailedEvent(String appId, String error, String adUnitId, boolean critical) {
        worker.fireVideoFailedEvent(appId, error, config, adUnitId, critical);
    }

    public void onVideoMuteEvent(String appId, boolean muted, String adUnitId) {
        worker.fireVideoMuteEvent(appId, muted, config, adUnitId);
    }

    public void onVideoReplayEvent(String appId, String adUnitId) {
        worker.fireVideoReplayEvent(appId, adUnitId, config);
    }

    public void onVideoPaused(String appId, String adUnitId, int percent) {
        worker.fireVideoPausedEvent(appId, adUnitId, config, percent);
    }

    public void onVideoClosed(String appId, String adUnitId) {
        worker.fireVideoClosedEvent(appId, adUnitId, config);
    }

    /**
     * Claims every reward due: the URI's claim data (null for none), the rewards received in the
     * background and those the worker finds later; each batch arrives in onResults.
     */
    public void claimAllRewards(android.net.Uri uri, TaskFeedback<RewardCollection> feedback) {
        // promoConfig may still be null when none was stored or given.
        worker.postClaimAllRewards(uri, config, false, feedback, promoConfig);
    }

    /**
     * Keeps the cross promotion configuration (JSON) that promo claim data is checked against.
     */
    public void updatePromoConfiguration(String promoConfiguration) {
        worker.postProcessPromoConfiguration(promoConfiguration, new Feedback<PromoConfiguration>() {
            public void onFinish(PromoConfiguration promoConfiguration) {
                // Only a configuration the worker accepts replaces the old one; a refused one
                // leaves it as it was.
                promoConfig = promoConfiguration;
            }

            public void onError(Exception error) {
                Logger.debug(TAG, error, "Promo configuration refused");
            }
        });
    }

    /**
     * The age gate's answer and birth year, and the user's gender and test variant below, go with
     * the next configuration fetch.
     */
    public void setAgeGate(boolean passed, int birthYear) {
        // apply() writes to disk in the background, and the values can be read in this process at
        // once.
        context.getSharedPreferences(PublisherWorker.PREF_AGE_GATE, Context.MODE_PRIVATE).edit()
                .putBoolean(PublisherWorker.PREF_AGE_GATE_KEY, passed)
                .putInt(PublisherWorker.PREF_AGE_GATE_YEAR_KEY, birthYear).apply();
    }

    public void setUserGender(int gender) {
        context.getSharedPreferences(PublisherWorker.PREF_AGE_GATE, Context.MODE_PRIVATE).edit()
                .putInt(PublisherWorker.PREF_AGE_GATE_GENDER_KEY, gender).apply();
    }

    public void setTestVariant(String testVariant) {
        context.getSharedPreferences(PublisherWorker.PREF_TEST_VAR, Context.MODE_PRIVATE).edit()
                .putString(PublisherWorker.PREF_TEST_VAR_KEY, testVariant).apply();
    }

    public void onGameWallImpression(String offerIds) {
        worker.fireGwImpressionEvent(offerIds, "GAMEWALL_AD");
    }

    public void onGameWallButtonImpression() {
        worker.fireGwButtonImpressionEvent("GAMEWALL_AD");
    }

    /**
     * Sends the stored events now, whatever the batch size and interval.
     */
    public void forceSendEvents() {
        worker.postSendEventsToBackEnd(true);
    }

    /**
     * The app leaves the foreground: events due are sent.
     */
    public void pause() {
        worker.postSendEventsToBackEnd();
    }

    /**
     * Feedback whose start and intermediate results are not needed.
     */
    private abstract static class Feedback<T> implements TaskFeedback<T> {

        public void onStart() {
        }

        public void onResults(T result) {
        }

        public void onCancel() {
        }
    }
}
