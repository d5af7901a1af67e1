/*
 * Loads and shows MoPub rewarded videos and turns the SDK's callbacks into the base adapter's
 * load, show and close events. MoPub takes a single rewarded-video listener, so all instances
 * share one static Listener. It is created and registered with the SDK on the first setup, then
 * maps each placement id to the adapters set up for it and forwards each callback to them. The
 * expected order is setup, fetch, then show, because an adapter receives callbacks only after
 * setup registers it. Between show and close, the gotReward flag records whether a completion
 * arrived, and the close reports it as the reward result.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * MoPubRewardedAdapter is a full-page rewarded video adapter
 * using the MoPub SDK.
 */
public class MoPubRewardedAdapter extends FullpageAdapter<MoPubRewardedAdapter.GridParams> implements MoPubRewardedVideoListener {

    private static final String TAG = "MoPubRewardedAdapter";

    public MoPubRewardedAdapter(Context context, String placement, O7AdType adType) {
        super(context, placement, adType);
    }

    @Override
    public void setup(Activity activity) {
        getLogger().debug("setup()");
        super.setup(activity);

        // Registers this adapter under getPlacementId(); callbacks for any other placement id
        // never reach it.
        staticSetup(activity, this, getPlacementId());
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");

        // Keyword targeting is built only in IBA mode and stays empty when the age gate allows
        // nothing. Example: year 1990 with gender value 2 gives "m_age:1990,m_gender:f", and
        // gender value 0 gives just "m_age:1990".
        String str_params = "";

        if (isIBAMode()) {
            if (getAgeGateInfo().canPassAge()) {
                int yearOfBirth = getAgeGateInfo().getAgeGateYearOfBirth();
                // A year of 0 or below counts as unknown and adds no age keyword.
                if (yearOfBirth > 0) {
                    str_params = "m_age:" + yearOfBirth;
                }
            }

            if (getAgeGateInfo().canPassGender()) {
                int gender = getAgeGateInfo().getAgeGateUserGender().getValue();
                // The comma goes in only when an age part already exists and a gender is set, so a
                // gender on its own gives "m_gender:m" with no leading comma.
                if ((str_params.length() > 0) && (gender != 0)) {
                    str_params += ",";
                }
                if (gender == 1) {
                    str_params += "m_gender:m";
                }
                if (gender == 2) {
                    str_params += "m_gender:f";
                }
            }
        }

        if (isIBAMode()) {
            // IBA mode passes the keyword string, which may be empty, with null as the second
            // request argument; the plain load sends no targeting at all.
            MoPub.loadRewardedVideo(getGridParams().placement, new MoPubRewardedVideoManager.RequestParameters(str_params, null));
        } else {
            MoPub.loadRewardedVideo(getGridParams().placement);
        }
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        // Cleared before every show so that a completion from an earlier playback cannot count
        // toward this one.
        gotReward = false;
        MoPub.showRewardedVideo(getGridParams().placement);
    }

    @Override
    public void onRewardedVideoLoadSuccess(String placementId) {
        getLogger().debug("onRewardedVideoLoadSuccess()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onRewardedVideoLoadFailure(String placementId, MoPubErrorCode errorCode) {
        getLogger().debug("onRewardedVideoLoadFailure(), err = " + errorCode.toString());
        // Only MoPub's NO_FILL maps to O7LoadStatus.NO_FILL; every other error code is reported as
        // OTHER.
        if (errorCode == MoPubErrorCode.NO_FILL) {
            super.onAdLoadFailed(O7LoadStatus.NO_FILL);
        } else {
            super.onAdLoadFailed(O7LoadStatus.OTHER);
        }
    }

    @Override
    public void onRewardedVideoStarted(String placementId) {
        getLogger().debug("onRewardedVideoStarted()");
        super.onAdShowSuccess();
    }

    @Override
    public void onRewardedVideoPlaybackError(String placementId, MoPubErrorCode errorCode) {
        getLogger().debug("onRewardedVideoPlaybackError()");
        super.onAdShowFail();
    }

    @Override
    public void onRewardedVideoClicked(@NonNull String s) {
        getLogger().debug("onRewardedVideoClicked()");
    }

    @Override
    public void onRewardedVideoClosed(String placementId) {
        getLogger().debug("onRewardedVideoClosed()");
        // Reports a reward only if onRewardedVideoCompleted ran since the last show, and resets
        // the flag so the next close starts from false.
        if (gotReward) {
            gotReward = false;
            super.onAdClosed(true);
        } else {
            super.onAdClosed(false);
        }
    }

    @Override
    public void onRewardedVideoCompleted(Set<String> placementIds, MoPubReward reward) {
        getLogger().debug("onRewardedVideoCompleted()");
        // Only records the reward, which the base adapter learns of when the video closes. The
        // placement set and reward details are not read, which is why the static Listener can pass
        // null here.
        gotReward = true;
    }

    /**
     * Shared by every instance and null until the first staticSetup; after that, MoPub rewarded
     * video is not initialized again.
     */
    private static Listener listener;

    /**
     * The first call initializes MoPub rewarded video with the given activity and installs the
     * shared listener. Every call, including the first, adds the adapter to the set for
     * placementId, and since that set is a HashSet, setting up the same adapter twice registers it
     * once.
     */
    private static void staticSetup(Activity activity, MoPubRewardedAdapter adapter, String placementId) {
        if (listener == null) {
            listener = new Listener();
            MoPub.initializeRewardedVideo(activity);
            MoPub.setRewardedVideoListener(listener);
        }
        listener.registerCallback(placementId, adapter);
    }

    /**
     * True from a completion until the close that consumes it; show also clears it.
     */
    private boolean gotReward;

    @Override
    public String getPlacementId() {
        // Test mode returns a fixed test ad unit string instead of the configured placement.
        if (isTestMode()) {
            return "YOUR_MOPUB_TEST_AD_UNIT_ID";
        } else {
            return getGridParams().placement;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * Holds the MoPub ad unit that fetch and show use.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        public GridParams () {
        }

        public GridParams(String placement) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    private static class Listener implements MoPubRewardedVideoListener {

        /**
         * Maps a placement id to every adapter registered for it; entries are only added and never
         * removed.
         */
        private Map<String, Set<MoPubRewardedAdapter>> callbacks = new HashMap<>();

        private void registerCallback(String placementId, MoPubRewardedAdapter adapter) {
            // The set for a placement is created the first time an adapter registers under it.
            Set<MoPubRewardedAdapter> adapters = callbacks.get(placementId);
            if (adapters == null) {
                adapters = new HashSet<>();
                callbacks.put(placementId, adapters);
            }
            adapters.add(adapter);
        }

        @Override
        public void onRewardedVideoLoadSuccess(String placementId) {
            // Events for a placement that no adapter registered are dropped.
            if (callbacks.containsKey(placementId)) {
                for (MoPubRewardedAdapter adapter : callbacks.get(placementId)) {
                    adapter.onRewardedVideoLoadSuccess(placementId);
                }
            }
        }

        @Override
        public void onRewardedVideoLoadFailure(String placementId, MoPubErrorCode errorCode) {
            if (callbacks.containsKey(placementId)) {
                for (MoPubRewardedAdapter adapter : callbacks.get(placementId)) {
                    adapter.onRewardedVideoLoadFailure(placementId, errorCode);
                }
            }
        }

        @Override
        public void onRewardedVideoStarted(String placementId) {
            if (callbacks.containsKey(placementId)) {
                for (MoPubRewardedAdapter adapter : callbacks.get(placementId)) {
                    adapter.onRewardedVideoStarted(placementId);
                }
            }
        }

        @Override
        public void onRewardedVideoPlaybackError(String placementId, MoPubErrorCode errorCode) {
            if (callbacks.containsKey(placementId)) {
                for (MoPubRewardedAdapter adapter : callbacks.get(placementId)) {
                    adapter.onRewardedVideoPlaybackError(placementId, errorCode);
                }
            }
        }

        @Override
        public void onRewardedVideoClicked(@NonNull String placementId) {
            if (callbacks.containsKey(placementId)) {
                for (MoPubRewardedAdapter adapter : callbacks.get(placementId)) {
                    adapter.onRewardedVideoClicked(placementId);
                }
            }
        }

        @Override
        public void onRewardedVideoClosed(String placementId) {
            if (callbacks.containsKey(placementId)) {
                for (MoPubRewardedAdapter adapter : callbacks.get(placementId)) {
                    adapter.onRewardedVideoClosed(placementId);
                }
            }
        }

        @Override
        public void onRewardedVideoCompleted(Set placementIds, MoPubReward reward) {
            // A completion carries a set of placement ids, so the adapters under each listed id
            // that has registrations are notified.
            for (String placementId: (Set<String>)placementIds) {
                if (callbacks.containsKey(placementId)) {
                    for (MoPubRewardedAdapter adapter : callbacks.get(placementId)) {
                        adapter.onRewardedVideoCompleted(null, reward);
                    }
                }
            }
        }
    }
}
