/*
 * Adapts a SuperAwesome interstitial to the FullpageAdapter lifecycle. Each fetch makes sure the
 * SDK is initialized and creates a new SAInterstitialAd with this adapter as listener. It enables
 * test mode when needed and the back-button option, then loads the id from getId. show plays the
 * ad only when that id has one available. SDK events come back through onEvent and are mapped to
 * the base class's load, show, click and unrewarded close callbacks.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import tv.superawesome.sdk.publisher.SAEvent;
import tv.superawesome.sdk.publisher.SAInterface;
import tv.superawesome.sdk.publisher.SAInterstitialAd;

public class SuperawesomeNonRewardedAdapter extends FullpageAdapter<SuperawesomeNonRewardedAdapter.GridParams> implements SAInterface {
    /**
     * Created anew on each fetch, so show relies on a fetch having run first.
     */
    private SAInterstitialAd saInterstitialAd;

    public SuperawesomeNonRewardedAdapter(Context context, String tag, O7AdType adType) {
        super(context, tag, adType);
    }

    @Override
    public void fetch(Activity activity) {
        // Runs before the ad is created; after the first call, further calls do nothing.
        SuperawesomeManager.getInstance().init(activity);
        saInterstitialAd = new SAInterstitialAd();
        saInterstitialAd.setListener(this);
        if (isTestMode()) {
            saInterstitialAd.enableTestMode();
        }
        saInterstitialAd.enableBackButton();
        // show later checks this same id, so the test-mode setting must not change between fetch
        // and show, or show would look up a different id.
        saInterstitialAd.load(getId(), activity);
    }

    @Override
    public void show(Activity activity) {
        // If no ad is available, the show does nothing and a show failure is reported, so the caller
        // still gets a show callback.
        if(saInterstitialAd.hasAdAvailable(getId())) {
            saInterstitialAd.play(getId(), activity);
        } else {
            onAdShowFail();
        }
    }

    public int getId() {
        if (isTestMode()) {
            // Fixed test id 30473; otherwise the grid id, which is Integer.MIN_VALUE when unset.
            return 30473;
        } else {
            return getGridParams().id;
        }
    }

    @Override
    public void onEvent(int i, SAEvent saEvent) {
        // adEmpty maps to NO_FILL and adFailedToLoad to OTHER, and adClosed is always reported as
        // unrewarded; events not listed here are ignored.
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
        // Gives the same id that load and play use, as text.
        return "" + getId();
    }


    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        /**
         * Integer.MIN_VALUE stands for an unset id, so getParams does not throw on a default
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
            return "id="+ id.toString();
        }

    }
}
