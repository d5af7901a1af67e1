/*
 * Adapts a SuperAwesome banner to the BannerAdapter lifecycle. fetch initializes the shared SDK
 * once through SuperawesomeManager, builds a new SABannerAd with this adapter as listener, enables
 * test mode if needed and loads the id from getId. getView hands out the banner view and also
 * plays the ad if one is loaded, using the activity saved in setup; show does nothing. SDK events
 * arrive in onEvent and are mapped to the base class's load, show, click and close callbacks.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import tv.superawesome.sdk.publisher.SABannerAd;
import tv.superawesome.sdk.publisher.SAEvent;
import tv.superawesome.sdk.publisher.SAInterface;

public class SuperawesomeBannerAdapter extends BannerAdapter<SuperawesomeBannerAdapter.GridParams> implements SAInterface {
    /**
     * Saved by setup for the play call in getView, so getView needs setup to have run.
     */
    private Activity activity;
    private SABannerAd saBannerAd;

    public SuperawesomeBannerAdapter(Context context, String tag, O7AdType adType) {
        super(context, tag, adType);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        this.activity = activity;
    }

    @Override
    public View getView() {
        // Needs fetch to have run, because the banner is created there. With no ad loaded, the
        // view is returned without playing.
        if (saBannerAd.hasAdAvailable()) {
            saBannerAd.play(activity);
        }
        return saBannerAd;
    }

    @Override
    public void show(Activity activity) {
        // The play in getView reports the banner shown (adShown).
    }

    @Override
    public void fetch(Activity activity) {
        SuperawesomeManager.getInstance().init(activity);

        // Each fetch replaces the banner with a new instance, so a view returned by an earlier
        // getView is not the one now loading.
        saBannerAd = new SABannerAd(activity);
        saBannerAd.setListener(this);
        if (isTestMode()) {
            saBannerAd.enableTestMode();
        }
        saBannerAd.load(getId());
    }

    public int getId() {
        if (isTestMode()) {
            // Test mode ignores the grid and always loads the fixed id 30471.
            return 30471;
        } else {
            return getGridParams().id;
        }
    }

    @Override
    public void onEvent(int i, SAEvent saEvent) {
        // adEmpty maps to NO_FILL and adFailedToLoad to OTHER; events not listed here are ignored.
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
            case adClosed:
                getLogger().debug("adClosed");
                onAdClosed(false);
                break;
        }
    }

    @Override
    public String getPlacementId() {
        // Concatenating with an empty string turns the int into text; in test mode this gives
        // "30471".
        return "" + getId();
    }


    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        /**
         * Defaults to Integer.MIN_VALUE instead of null, so getId and getParams do not throw on an
         * unset grid; that value then goes to load as it is.
         */
        public Integer id = Integer.MIN_VALUE;

        public GridParams() {
        }

        public GridParams(Integer id) {
            this.id = id;
        }

        @Override
        protected String getParams() {
            return "id="+ id.toString();
        }

    }
}
