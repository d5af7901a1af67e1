package com.cybeto.sdk.advertiser;

import android.content.Context;
import android.util.Pair;

import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The advertiser: this app's rewarded session, which its worker keeps (advertising id, stored
 * session, configuration from the backend), and the claim of its points in the publisher that the
 * configuration names. The session runs while the app is in the foreground. The first run after
 * install is the rewarded one: when the app leaves, it ends with the configured points for a
 * session (maxAmountPerSession by adjustFactor), which are claimed in the publisher when the app
 * comes back. Called on the main thread.
 */
public class DefaultAdvertiser {

    private static final String TAG = DefaultAdvertiser.class.getName();
    private static DefaultAdvertiser instance;

    private AdvertiserWorker worker;
    private AdvertiserConfiguration config;
    private RewardedSession session;
    private boolean foreground;

    public static synchronized DefaultAdvertiser getInstance() {
        if (instance == null) {
            instance = new DefaultAdvertiser();
        }
        return instance;
    }

    /**
     * Starts once: reads the advertising id, loads the stored session and configuration, then
     * fetches a new configuration; a rejected advertiser stays off.
     */
    public void start(Context context, String apiKey) {
        // Only the first call sets up the worker. Later calls are ignored, even with another API
        // key or context.
        if (worker != null) {
            return;
        }
        worker = new AdvertiserWorker();
        worker.setContext(context.getApplicationContext());
        worker.setApiKey(apiKey);
        worker.init();
        // A cancelled advertising id lookup still loads the state. The id and opt-out then stay
        // unset.
        worker.postRetrieveAdvertisingInfo(true, new Feedback<AdvertisingIdClient.Info>() {
            public void onFinish(AdvertisingIdClient.Info info) {
                worker.setAdvertisingId(info.getId());
                worker.setAdvertisingOptOut(info.isLimitAdTrackingEnabled());
                loadState();
            }

            public void onCancel() {
                loadState();
            }
        });
    }

    private void loadState() {
        worker.start();
        worker.postLoadState(new Feedback<Pair<RewardedSession, AdvertiserConfiguration>>() {
            public void onFinish(Pair<RewardedSession, AdvertiserConfiguration> state) {
                // With no stored state, session and config stay null on a first start.
                if (state != null) {
                    session = state.first;
                    config = state.second;
                }
                // The fetch is given the current config, which is null when nothing was stored.
                worker.postFetchNewConfig(config, new Feedback<AdvertiserConfiguration>() {
                    public void onFinish(AdvertiserConfiguration newConfig) {
                        config = newConfig;
                        // A resume() that came before the config arrived only marked the app
                        // foreground, so the session starts here instead.
                        if (foreground) {
                            resumeSession();
                        }
                    }
                });
            }

            public void onCancel() {
                Logger.debug(TAG, "Advertiser rejected");
            }
        });
    }

    /**
     * The app comes to the foreground: points earned are claimed in the publisher, and the session
     * (the first run's, when none was kept) goes on.
     */
    public void resume() {
        foreground = true;
        // Until a config has been fetched, resuming only records the foreground state.
        if (config != null) {
            resumeSession();
        }
    }

    private void resumeSession() {
        if (!config.isEnabled()) {
            return;
        }
        if (session == null) {
            session = new RewardedSession();
            session.startForFirstRun();
        } else {
            // A finished session with points is claimed once. It is then replaced by a fresh saved
            // session without waiting for the claim's result, and a failed claim is only logged.
            if (session.getTotalPoints() > 0 && !session.isInProgress()) {
                AdvertiserConfiguration.Publisher publisher = config.getPublisher();
                worker.postClaimReward(session.getTotalPoints(), publisher.getId(), String.valueOf(publisher.getStartUri()),
                        new Feedback<Void>() {
                            public void onFinish(Void result) {
                            }
                        });
                session = new RewardedSession();
                worker.postSaveSession(session);
            }
            session.startOrResume();
        }
    }

    /**
     * The app leaves the foreground: the session pauses and is kept; the first run's session ends
     * with its points.
     */
    public void pause() {
        foreground = false;
        // Nothing is saved when there is no session or when pause() returns false.
        if (session == null || !session.pause()) {
            return;
        }
        Reward reward = null;
        if (session.inFirstRun()) {
            // With 100 max points and factor 0.25 this gives 25. The cast drops any fraction, so
            // 100 times 0.333 gives 33.
            int points = (int) (config.getMaxPointsPerSession() * config.getAdjustFactor());
            try {
                session.end(points);
            } catch (RewardedSessionException e) {
                Logger.debug(TAG, e, "Session not ended");
            }
            reward = new Reward(points, config.getPublisher().getId(), config.getCampaignId());
            worker.postRewardEarnEvent(reward, config.getCampaignId());
        }
        // The session is saved on every pause. Outside the first run the reward is null.
        worker.postSaveSession(session, reward, config.getCampaignId());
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

        /**
         * Failures are only logged, and the advertiser's fields stay as they were.
         */
        public void onError(Exception error) {
            Logger.debug(TAG, error, "Advertiser task failed");
        }
    }
}
