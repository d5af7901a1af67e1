/*
 * Shows banner ads through the Smaato SDK's BannerView. setup creates the view and registers this
 * adapter as its listener, so setup must run before fetch. fetch sets the publisher and adspace
 * ids from the grid parameters and starts one asynchronous load. onReceiveAd maps the result onto
 * the base adapter's load success or no-fill.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.smaato.soma.AdDimension;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerView;
import com.smaato.soma.ErrorCode;
import com.smaato.soma.ReceivedBannerInterface;

public class SmaatoBannerAdapter extends BannerAdapter<SmaatoBannerAdapter.GridParams>
        implements AdListenerInterface {

    private static final String TAG = "SmaatoBannerAdapter";
    private BannerView adView;

    public SmaatoBannerAdapter(Context context, String provider, O7AdType type) {
        super(context, provider, type);
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void setup(Activity context) {
        super.setup(context);

        adView = new BannerView(context);
        adView.addAdListener(this);
    }

    @Override
    public void fetch(Activity context) {

        getLogger().debug("fetch()");

        SmaatoManager.setIBA(this, adView.getUserSettings());

        adView.getAdSettings().setAdDimension(AdDimension.DEFAULT);
        adView.getAdSettings().setPublisherId(getPublisherId(isTestMode()));
        adView.getAdSettings().setAdspaceId(getAdspaceId (isTestMode()));
        // With auto reload off, a new banner loads only when fetch is called.
        adView.setAutoReloadEnabled(false);
        adView.asyncLoadNewBanner();
    }

    @Override
    public void onReceiveAd(AdDownloaderInterface arg0, ReceivedBannerInterface arg1) {

        // Every error code other than NO_ERROR is reported as NO_FILL, whatever its kind.
        if(arg1.getErrorCode() != ErrorCode.NO_ERROR) {
            getLogger().debug("onReceiveAd() - error received: " + arg1.getErrorCode().toString());

            super.onAdLoadFailed(O7LoadStatus.NO_FILL);
        } else {
            super.onAdLoadSuccess();
        }
    }

    @Override
    public String getPlacementId() {

        return Integer.toString(getGridParams().placement);
    }

    /**
     * In test mode both ids are 0, and the grid values are ignored.
     */
    private Integer getPublisherId(boolean isTestMode) {

        if (isTestMode) {
            return 0;
        }

        return getGridParams().publisherId;
    }

    /**
     * The placement serves as both the adspace id and the placement id.
     */
    private Integer getAdspaceId(boolean isTestMode) {

        if (isTestMode) {
            return 0;
        }

        return getGridParams().placement;
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public Integer publisherId;
        public Integer placement;

        public GridParams() {
            // nop
        }

        public GridParams(Integer publisherId, Integer placement) {
            super();

            this.publisherId = publisherId;
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            // For example, publisherId 5 and placement 7 give "publisherId=5, placement=7".
            return "publisherId=" + publisherId + ", placement=" + placement;
        }
    }
}
