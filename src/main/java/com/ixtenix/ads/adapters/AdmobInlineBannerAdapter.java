/*
 * Fetches one AdMob unified native ad for a game inline banner and reports the result through
 * onFetchComplete as LOADED, NO_FILL or ERROR. On success it passes the headline, body and
 * call-to-action text in a GameAdsInfo for the game to draw itself. The loaded ad is kept so that
 * later show and click calls can be recorded on it. A fetch must come first: before an ad has
 * loaded, show and click do nothing.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.nativeads.GameAdFetchResult;
import com.ixtenix.ads.nativeads.GameAdsInfo;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * Inline banner from an AdMob native ad: the game draws the ad from its assets (title,
 * description, button text), and its show and click are recorded on the native ad.
 */
public class AdmobInlineBannerAdapter extends InlineBannerAdapter<AdmobInlineBannerAdapter.GridParams>
        implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

    /**
     * Kept because the loaded callback arrives through the listener interface, which does not
     * receive the fetch's activity or banner id.
     */
    private Activity mActivity;
    private String mInlineBannerId;
    private UnifiedNativeAd mNativeAd;

    public AdmobInlineBannerAdapter(Context context, String id, O7AdType adType) {
        super(context, id, adType);
    }

    @Override
    protected void doFetch(Activity activity, final String inlineBannerId) {
        mActivity = activity;
        mInlineBannerId = inlineBannerId;
        // The ad unit is the grid's "placement" value, which is read from the grid params when the
        // fetch starts.
        new AdLoader.Builder(activity.getApplicationContext(), getPlacementId())
                .forUnifiedNativeAd(this)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // The error text carries the numeric code, and the id is set so the result
                        // can be matched to the requested banner.
                        GameAdsInfo gameAdsInfo = new GameAdsInfo("error code " + errorCode);
                        gameAdsInfo.id = inlineBannerId;
                        // Only AdRequest.ERROR_CODE_NO_FILL is reported as NO_FILL; every other
                        // code, such as a network or internal error, becomes ERROR.
                        onFetchComplete(mActivity, errorCode == AdRequest.ERROR_CODE_NO_FILL
                                ? GameAdFetchResult.NO_FILL : GameAdFetchResult.ERROR, gameAdsInfo);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
        // Each new load replaces the ad that doShow and doClick act on.
        mNativeAd = unifiedNativeAd;
        GameAdsInfo gameAdsInfo = new GameAdsInfo();
        gameAdsInfo.id = mInlineBannerId;
        gameAdsInfo.title = unifiedNativeAd.getHeadline();
        gameAdsInfo.desc = unifiedNativeAd.getBody();
        gameAdsInfo.btnText = unifiedNativeAd.getCallToAction();
        onFetchComplete(mActivity, GameAdFetchResult.LOADED, gameAdsInfo);
    }

    @Override
    protected void doShow(Activity activity, String inlineBannerId) {
        // When no ad has loaded yet, no impression is recorded and the call returns without
        // effect.
        if (mNativeAd != null) {
            mNativeAd.recordImpression(new Bundle());
        }
    }

    @Override
    protected void doClick(Activity activity, String inlineBannerId) {
        // Forwards the click to the native ad with empty extras, so the SDK handles it as a click
        // on the ad.
        if (mNativeAd != null) {
            mNativeAd.performClick(new Bundle());
        }
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * Carries the grid setting "placement", which this adapter reads as the AdMob ad unit id.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        @Override
        protected String getParams() {
            // Built by string concatenation, so a placement that was never set appears as
            // "placement=null".
            return "placement=" + placement;
        }
    }
}
