/*
 * Loads a native ad through the SDK's NativeAd and binds its banner content into views the host
 * supplies. fetch builds a fresh NativeAd on each call and attaches the shared listener, which
 * turns SDK callbacks into the base adapter's load, click, show and close notifications.
 * showNativeAd needs a prior fetch: it reads the loaded banner, fills the title, description,
 * call-to-action and icon views it finds by fixed keys, adds a media view, and registers views
 * with the ad. The placement comes from GridParams.appid unless test mode substitutes a fixed test
 * placement.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.target.common.models.ImageData;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;
import com.my.target.nativeads.factories.NativeViewsFactory;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MytargetNativeAdapter extends NativeAdapter<MytargetNativeAdapter.GridParams> {

    /**
     * Null until the first fetch, which showNativeAd checks before binding; each fetch replaces it
     * with a new instance.
     */
    private NativeAd nativeAd;

    private static final int TEST_PLACEMENT = 6590;

    /**
     * One listener instance serves every NativeAd created in fetch; video play and pause are not
     * forwarded.
     */
    private NativeAd.NativeAdListener listener = new NativeAd.NativeAdListener() {

        @Override
        public void onLoad(NativeAd nativePromoBanner) {
            getLogger().debug("onLoad");
            onAdLoadSuccess();
        }

        @Override
        public void onNoAd(String reason, NativeAd nativePromoBanner) {
            getLogger().debug("onNoAd");
            // The SDK's reason string is not passed on; every no-ad result becomes
            // O7LoadStatus.OTHER.
            onAdLoadFailed(O7LoadStatus.OTHER);
        }

        @Override
        public void onClick(NativeAd nativePromoBanner) {
            getLogger().debug("onClick");
            onAdClicked();
        }

        @Override
        public void onShow(NativeAd nativePromoBanner) {
            getLogger().debug("onShow");
            onAdShowSuccess();
        }

        @Override
        public void onVideoPlay(NativeAd nativePromoBanner) {

        }

        @Override
        public void onVideoPause(NativeAd nativePromoBanner) {

        }

        @Override
        public void onVideoComplete(NativeAd nativePromoBanner) {
            getLogger().debug("onVideoComplete");
            // Video completion is reported as a close without reward.
            onAdClosed(false);
        }
    };

    public MytargetNativeAdapter(Context context, String key, O7AdType type) {
        super(context, key, type);
    }

    @Override
    public void fetch(Activity activity) {

        // Consent state is updated through MytargetManager before each new ad object is built.
        MytargetManager.updateGDPR(this);

        // Test mode overrides the configured appid for loading only; getPlacementId still reports
        // the configured value.
        int appid = isTestMode() ? TEST_PLACEMENT : getGridParams().appid;

        nativeAd = new NativeAd(appid, activity);
        nativeAd.setListener(listener);
        nativeAd.load();
    }

    @Override
    public void closeNativeAd() {

    }


    @Override
    public boolean showNativeAd(Activity activity, Map<String, View> views) {
        getLogger().debug("showNativeAd()");
        if(nativeAd == null){
            onAdShowFail();
            return false;
        }

        List<View> clickableViews = new ArrayList<>();

        // The map must hold all six keys with these widget types, because each lookup is cast and
        // then used without a null check.
        ImageView iconView = (ImageView) views.get("NativeAdsIconView");
        TextView titleView = (TextView) views.get("NativeAdsTitleLabel");
        TextView descriptionView = (TextView) views.get("NativeAdsDescriptionLabel");
        Button ctaButton = (Button) views.get("NativeAdsCtaButton");

        LinearLayout mediaAdContainer = (LinearLayout) views.get("NativeAdsMediaView");

        LinearLayout mainLayout = (LinearLayout) views.get("NativeAdsContainerView");


        NativePromoBanner banner = nativeAd.getBanner();

        String title = banner.getTitle();
        // Banner fields are copied directly into the views; the icon gets both an immediate bitmap
        // here and a load through loadImageToView below.
        String desription = banner.getDescription();
        ImageData icon = banner.getIcon();
        String cta = banner.getCtaText();

        titleView.setText(title);
        descriptionView.setText(desription);
        ctaButton.setText(cta);
        iconView.setImageBitmap(icon.getBitmap());

        // Only the icon and the CTA button go into the clickable list that every registerView call
        // below shares.
        clickableViews.add(iconView);
        clickableViews.add(ctaButton);

        // A new media view is appended on each call, so showing twice into the same container adds
        // two.
        mediaAdContainer.addView(NativeViewsFactory.getMediaAdView(activity));


        nativeAd.registerView(iconView, clickableViews);
        nativeAd.registerView(mediaAdContainer, clickableViews);
        nativeAd.registerView(ctaButton, clickableViews);

        NativeAd.loadImageToView(icon, iconView);

        // The outer container is registered last, after the icon image load is started.
        nativeAd.registerView(mainLayout, clickableViews);


        return true;
    }

    @Override
    public void show(Activity activity) {

    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * appid holds the placement id and defaults to 0; getParams renders it as a key=value pair,
     * e.g. appid 1234 gives "appid=1234".
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {


        public GridParams() {
        }

        public GridParams(int appid) {
            this.appid = appid;
        }

        public int appid = 0;

        @Override
        protected String getParams() {

            return "appid=" + this.appid;
        }

    }

    @Override
    public String getPlacementId() {
        // String concatenation gives the decimal form, e.g. "0" when no appid was configured.
        return "" + getGridParams().appid;
    }
}
