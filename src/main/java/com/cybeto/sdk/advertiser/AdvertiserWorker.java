/*
 * Background worker for the advertiser side. It wires an AdvertiserDatabase, AdvertiserStateStore
 * and AdvertiserBackendCommunication into AbstractWorker and runs loading, saving, reward claiming
 * and event reporting as tasks posted to the inherited executor. init and start must both run
 * before postLoadState, which uses the state store created in init and the backend client created
 * in start. postLoadState reads the rejected flag, session and configuration and pushes the event
 * settings into the tracking helper, while fetchNewConfig records a backend rejection that later
 * loads see. Results reach callers through HandlerTaskFeedbackWrapper.
 */
package com.cybeto.sdk.advertiser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.AbstractWorker;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.event.TrackingEvent;
import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.cybeto.sdk.common.task.HandlerTaskFeedbackWrapper;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PromoHelper;

import java.util.ArrayList;

import org.json.JSONObject;

final class AdvertiserWorker extends AbstractWorker<AdvertiserConfiguration> {

    private static final String PREF_GMS_EVENT = "bee7gmsevent";

    private static final String THREAD_NAME = "AdvertiserWorker";
    private AdvertiserStateStore stateStore;
    private AdvertiserBackendCommunication backendCommunication;

    /**
     * Rejected flag as last read by postLoadState; isRejected returns it, and it changes only when
     * a load task runs.
     */
    private boolean rejected;

    public void init() {
        Logger.debug(TAG, "Init...");

        AdvertiserDatabase database = new AdvertiserDatabase(getContext(), getApiKey());
        stateStore = new AdvertiserStateStore(database);
        setDatabase(database);
        setStateStore(stateStore);
        super.init(THREAD_NAME);
    }

    @Override
    public void start() {
        Logger.debug(TAG, "Starting...");

        // Created here rather than in init, so the client uses the opt-out, test vendor, platform
        // and proxy settings that are current when the worker starts.
        backendCommunication = new AdvertiserBackendCommunication(getContext(), getApiKey(), getUserAgent(), isAdvertisingOptOut());
        backendCommunication.setTestVendorId(getTestVendorId());
        backendCommunication.setPlatform(platform);
        backendCommunication.setProxyEnabled(isProxyEnabled());
        setBackendCommunication(backendCommunication);

        super.start();
        // The app's own package name serves as the advertiser id in tracking events;
        // prepareClaimData uses the same value.
        trackingEventHelper.setAdvertiserId(getContext().getPackageName());

        Logger.debug(TAG, "Started");
    }

    public void postLoadState(final TaskFeedback<Pair<RewardedSession, AdvertiserConfiguration>> feedback) {
        final HandlerTaskFeedbackWrapper<Pair<RewardedSession, AdvertiserConfiguration>> feedbackWrapper = new HandlerTaskFeedbackWrapper<Pair<RewardedSession, AdvertiserConfiguration>>(
                feedback);
        // Delay in milliseconds: 1 when promo data was already requested, otherwise 1500. Example:
        // the first call waits 1500 ms, and because the task itself marks the request, a load
        // scheduled after that task has run waits 1 ms.
        int delay = 1;
        if (!PromoHelper.hasRequestedPromoData(getContext())) delay = 1500;
        executor.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Loading state...");
                feedbackWrapper.onStart();

                // Marked before any early return, so even a rejected or failing load counts as
                // having requested promo data.
                PromoHelper.setRequestedPromoData(getContext());
                
                try {
                    rejected = stateStore.loadRejectedStatus();
                } catch (Exception e) {
                    Logger.debug(TAG, e, "Error loading rejected status");
                    feedbackWrapper.onError(e);
                    return;
                }
                // A rejected device cancels the load before the session or configuration is read,
                // so callers get onCancel, not onFinish.
                if (rejected) {
                    Logger.debug(TAG, "Loading state canceled: rejected");
                    feedbackWrapper.onCancel();
                    return;
                }

                RewardedSession session;
                AdvertiserConfiguration config;
                try {
                    session = stateStore.loadSession();
                    // A failure in either step reports onError with nothing applied; a session
                    // that loaded is discarded if loadConfig then fails.
                    config = loadConfig();
                } catch (Exception e) {
                    Logger.debug(TAG, e, "Error loading state");
                    feedbackWrapper.onError(e);
                    return;
                }

                Logger.debug(TAG, "Loaded state: session={0}, config={1}", session, config);

                // Without a configuration the session is not delivered either, and callers receive
                // onFinish(null).
                if (config == null) {
                    feedbackWrapper.onFinish(null);
                } else {
                    // we need to refresh the active event groups for the
                    // TrackingEventHelper
                    trackingEventHelper.setActiveGroupIds(config.getActiveEventGroups());
                    trackingEventHelper.setEventsEnabled(config.isEventsEnabled());
                    trackingEventHelper.setEventsIntervalSeconds(config.getEventsIntervalSeconds());
                    trackingEventHelper.setReportingId(config.getReportingId());
                    trackingEventHelper.setEventsBatchSize(config.getEventsBatchSize());

                    // The event endpoint from the configuration is applied to the backend client
                    // before the result is reported.
                    backendCommunication.setEventBaseUrl(config.getEventsBaseUrl());

                    feedbackWrapper.onFinish(new Pair<RewardedSession, AdvertiserConfiguration>(session, config));
                }
            }
        }, delay);
    }

    public void postSaveSession(RewardedSession session) {
        postSaveSession(session, null, 0);
    }

    public void postSaveSession(RewardedSession session, final Reward reward, final long campaignId) {
        // The task saves a new RewardedSession built from session at call time, and a Reward
        // rebuilt from the points and app id with this campaignId.
        final RewardedSession sessionCopy = new RewardedSession(session);
        final Reward sessionReward = reward != null ? new Reward(reward.getBee7Points(), reward.getAppId(), campaignId) : null;
        executor.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Saving session {0}...", sessionCopy);
                try {
                    stateStore.saveSession(sessionCopy);
                } catch (Exception e) {
                    // Only a call with a reward reports a failure event; the one-argument overload
                    // passes null and 0, so its failures are only logged.
                    if (reward != null) postRewardEarnFailEvent(sessionReward, "Failed to save session: ", campaignId);
                    Logger.debug(TAG, e, "{0}", "Failed to save session: ");
                    return;
                }
                Logger.debug(TAG, "Saved session");
            }
        });
    }

    @Override
    protected AdvertiserConfiguration fetchNewConfig(AdvertiserConfiguration currConfig) throws Exception {
        try {
            return super.fetchNewConfig(currConfig);
        } catch (AdvertiserBackendCommunication.RejectedException e) {
            Logger.debug(TAG, "Rejected by backend");
            stateStore.saveRejectedStatus(true);
            return null;
        }
    }

    @Override
    protected JSONObject fetchConfig(AdvertiserConfiguration currConfig) throws Exception {
        // 0 when there is no current configuration; the request starts with useFallback false, so
        // one fallback retry remains.
        long configTs = currConfig == null ? 0 : currConfig.getConfigurationTimestamp();
        String storeId = Utils.getStoreId(getContext());
        return backendCommunication.fetchConfig(getAdvertisingId(), configTs, false, storeId);
    }

    @Override
    protected AdvertiserConfiguration createConfig(JSONObject workerJsonConfig, long configTs) throws Exception {
        return new AdvertiserConfiguration(getContext(), workerJsonConfig, configTs);
    }

    public String getAdvertisingId() {
        return super.getAdvertisingId();
    }

    public void postClaimReward(final int points, final String publisherId, final String publisherStartUrl,
            final TaskFeedback<Void> feedback) {
        final HandlerTaskFeedbackWrapper<Void> feedbackWrapper = new HandlerTaskFeedbackWrapper<Void>(feedback);
        executor.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Claiming reward in publisher {0} with points {1}...", publisherId, points);
                feedbackWrapper.onStart();
                try {
                    // claimReward catches failures from opening the app itself, so onError here
                    // only sees errors from preparing or encoding the claim data.
                    claimReward(points, publisherId, publisherStartUrl);
                } catch (Exception e) {
                    Logger.debug(TAG, e, "Error claiming reward");
                    feedbackWrapper.onError(e);
                    return;
                }
                Logger.debug(TAG, "Claimed reward");
                feedbackWrapper.onFinish(null);
            }
        });
    }

    protected void claimReward(int points, String publisherId, String publisherStartUrl) throws ActivityNotFoundException {
        ClaimData claimData = prepareClaimData(points, publisherId);
        // The claim data is sent as base64-encoded JSON in the bee7claimdata query parameter
        // appended to publisherStartUrl, giving a URL of the form start URL, then ?bee7claimdata=
        // and the encoded text.
        String encodedData = Utils.encodeToBase64(claimData.toJson().toString());
        String url = publisherStartUrl + "?bee7claimdata=" + encodedData;
        try {
            Utils.openApp(getContext(), publisherId, url);
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to open url.");
        }
    }
    
    protected ClaimData prepareClaimData(int points, String publisherId) {
        final String advertiserId = getContext().getPackageName();
        return new ClaimData(advertiserId, publisherId, points);
    }

    public void postRewardEarnFailEvent(final Reward reward, final String message, final long campaignId) {
        // The event methods post to the executor, so these calls reach the tracking helper on the
        // worker's executor, like the updates in postLoadState.
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addAdvertiserRewardEarnFail(reward, message, campaignId);
            }
        });
    }

    public void postRewardEarnEvent(final Reward reward, final long campaignId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addAdvertiserRewardEarn(reward, campaignId);
            }
        });
    }

    public void postAppSessionEvent(final String pubAppId, final long startTime, final long endTime) {
        // A start time of 0 means the session start was never marked, so the event is dropped
        // instead of being reported with a wrong duration.
        if (startTime == 0) {
            Logger.debug(TAG, "Failed to fire app session event because start was not marked.");
        } else {
            executor.post(new Runnable() {

                @Override
                public void run() {
                    trackingEventHelper.addAdvertiserAppSession(pubAppId, startTime, endTime);
                }

            });
        }
    }

    public boolean isRejected() {
        return rejected;
    }

    @Override
    protected void reportGMSFailure(int error) {
        SharedPreferences sp = getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE);
        // 0 means nothing has been sent yet, so the first failure always passes the five-day
        // check; after a send at time T, a failure at T plus one day returns early.
        long lastEventTs = sp.getLong("LAST_EVENT_TS", 0);
        // only one gms event allowed every 5 days
        if (lastEventTs > 0 && (System.currentTimeMillis() - lastEventTs) < 432000000L) return;
        String appVersion = "";
        try {
            appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to get app version" + e.getMessage());
        }
        // An offline device sends nothing and leaves the timestamp unchanged, so the next failure
        // tries again.
        if (Utils.isOnline(getContext())) {
            // 1 for any online connection, 2 when Utils reports a broadband network.
            int connectionType = 1;
            if (Utils.isBroadbandNetwork(getContext())) connectionType = 2;
            TrackingEvent event = new TrackingEvent(connectionType, Utils.isRooted(), System.currentTimeMillis(),
                    AbstractConfiguration.EventsGroup.GMS.toString(), TrackingEventHelper.EventType.CLIENT_GMS_FAILED.toString(), Utils.getPlatform(), "unknown", "",
                    getContext().getPackageName(), "", "", "", getContext().getPackageName(), appVersion, "5.0.3",
                    Build.VERSION.RELEASE, Build.MODEL, String.valueOf(error), "", 0, 0, "", "", 0, -1, -1, -1, -1, "", "");
            event.setSequenceNumber(System.currentTimeMillis());
            ArrayList<TrackingEvent> events = new ArrayList<TrackingEvent>(1);
            events.add(event);
            // A separate client with opt-out forced to false is built for this one send; the
            // worker's own backendCommunication is not used.
            AdvertiserBackendCommunication apiClient = new AdvertiserBackendCommunication(getContext(), getApiKey(), getUserAgent(), false);
            try {
                    apiClient.sendTrackingEvents(events, "unknown", TrackingEventHelper.AppType.ADVERTISER.toString(), false, Utils.getStoreId(getContext()));
                    // The timestamp is written only after sendTrackingEvents returns, so a failed
                    // send does not start the five-day wait.
                    getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE).edit().putLong("LAST_EVENT_TS", System.currentTimeMillis()).commit();
            } catch (Exception e) {
                Logger.debug(TAG, e, "Failed to send gms failed event");
            }
        }
    }
    
    @Override
    public String getUserAgent() {
        // Both the configuration client and the GMS report client take this string as their user
        // agent.
        return USER_AGENT + " Bee7Advertiser/5.0.3";
    }
}
