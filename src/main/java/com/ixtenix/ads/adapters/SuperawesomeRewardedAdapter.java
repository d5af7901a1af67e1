/*
 * Adapts a SuperAwesome rewarded video to the FullpageAdapter lifecycle. fetch initializes the
 * shared SDK once, creates a new SAVideoAd with this adapter as listener and loads the id from
 * getId. show plays the video when one is available and otherwise reports a show failure. onEvent
 * maps SDK events to the base class callbacks and reports adEnded as a rewarded close.
 * adEndReported lets adClosed report a close only when adEnded has not already done so for the
 * current play.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import tv.superawesome.sdk.publisher.SAEvent;
import tv.superawesome.sdk.publisher.SAInterface;
import tv.superawesome.sdk.publisher.SAVideoAd;

public class SuperawesomeRewardedAdapter extends FullpageAdapter<SuperawesomeRewardedAdapter.GridParams> implements SAInterface {
    /**
     * Replaced on each fetch; show works with the latest instance.
     */
    SAVideoAd saVideoAd;
    /**
     * Cleared when play starts and set by whichever of adEnded or adClosed comes first. adClosed
     * reports only while the flag is still false.
     */
    private boolean adEndReported;

    public SuperawesomeRewardedAdapter(Context context, String tag, O7AdType adType) {
        super(context, tag, adType);
    }

    @Override
    public void fetch(Activity activity) {
        SuperawesomeManager.getInstance().init(activity);

        saVideoAd = new SAVideoAd();

        if (isTestMode()) {
            saVideoAd.enableTestMode();
        }

        saVideoAd.setListener(this);
        saVideoAd.load(getId(), activity);
    }

    @Override
    public void show(Activity activity) {
        // When no ad is available, nothing is played and a show failure is reported.
        if(saVideoAd.hasAdAvailable(getId())) {
            // Reset before play, so the close of this view is reported even if an earlier view set
            // the flag.
            adEndReported = false;
            saVideoAd.play(getId(), activity);
        } else {
            onAdShowFail();
        }
    }

    public int getId() {
        if (isTestMode()) {
            // Fixed test id 30479; otherwise the grid id, which is Integer.MIN_VALUE when unset.
            return 30479;
        } else {
            return getGridParams().id;
        }
    }


    @Override
    public void onEvent(int i, SAEvent saEvent) {
        switch (saEvent) {
            case adLoaded:
                getLogger().debug("adLoaded");
                onAdLoadSuccess();
                break;
            case adEmpty:
                getLogger().debug("adEmpty");
                onAdLoadFailed(O7LoadStatus.NO_FILL);
                break;
            case adFailedToLoad:
                getLogger().debug("adFailedToLoad");
                super.onAdLoadFailed(O7LoadStatus.OTHER);
                break;
            case adShown:
                getLogger().debug("adShown()");
                onAdShowSuccess();
                break;
            case adFailedToShow:
                getLogger().debug("adFailedToShow");
                onAdShowFail();
                break;
            case adClicked:
                getLogger().debug("adClicked");
                onAdClicked();
                break;
            case adEnded:
                getLogger().debug("adEnded");
                adEndReported = true;
                // Example: adEnded then adClosed gives one onAdClosed(true); adClosed alone gives
                // one onAdClosed(false).
                onAdClosed(true);
                break;
            // If the user closes the ad before it ends, an unrewarded close is reported.
            case adClosed:
                getLogger().debug("adClosed");
                if (!adEndReported) {
                    adEndReported = true;
                    onAdClosed(false);
                }
                break;
        }
    }

    @Override
    public String getPlacementId() {
        return "" + getId();
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        /**
         * Integer.MIN_VALUE marks an unset id, so getId and getParams do not throw on a default
         * instance.
         */
        public Integer id = Integer.MIN_VALUE;

        public GridParams() {
        }

        public GridParams(Integer id) {
            this.id = id;
        }

        @Override
        protected String getParams() {
            // Formats the id under the label appId; a null id passed to the constructor makes this
            // throw.
            return "appId="+ id.toString();
        }

    }
}
