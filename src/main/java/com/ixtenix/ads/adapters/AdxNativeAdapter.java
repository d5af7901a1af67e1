/*
 * Loads one Google native ad, either the app-install or the content kind, and lays it out into
 * views the caller supplies. setup must run before fetch, since fetch only starts a load on the
 * loader built there. The loader calls back into this object, which stores the ad in the field for
 * its kind and reports success. showNativeAd reads the stored ad and fills the bound views, builds
 * the SDK ad view around a video or the first image, adds it to the media container and reports
 * success or failure. closeNativeAd destroys a stored ad.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.workarounds.NativeAdapterShowFailDataWorkaround;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.List;
import java.util.Map;

public class AdxNativeAdapter extends NativeAdapter<AdxNativeAdapter.GridParams> implements NativeContentAd.OnContentAdLoadedListener, NativeAppInstallAd.OnAppInstallAdLoadedListener {

    /**
     * Built once in setup for the placement id current at that time; a later change of test mode
     * or placement only reaches the loader when setup runs again.
     */
    private AdLoader adLoader;
    /**
     * Both ad fields can be non-null when loads of both kinds succeed over time; showNativeAd and
     * closeNativeAd then use the install ad.
     */
    private NativeContentAd nativeContentAd;
    private NativeAppInstallAd nativeAppInstallAd;

    public AdxNativeAdapter(Context applicationContext, String adapterName, O7AdType logicalGroup) {
        super(applicationContext, adapterName, logicalGroup);
    }

    @Override
    protected AdxNativeAdapter.GridParams newGridParams() {
        return new AdxNativeAdapter.GridParams();
    }

    @Override
    public void setup(final Activity activity) {
        super.setup(activity);
        // The loader uses the application context, and this object serves as the listener for both
        // install ads and content ads through the two load callbacks below.
        adLoader = new AdLoader.Builder(activity.getApplicationContext(),
                getPlacementId())
                .forAppInstallAd(this)
                .forContentAd(this)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        AdxNativeAdapter.super.onAdClicked();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        AdxNativeAdapter.super.onAdLoadFailed(O7LoadStatus.OTHER);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();
    }

    @Override
    public boolean showNativeAd(Activity activity, Map<String, View> binder) {

        // With no ad stored, the workaround flag records the reason before the base adapter is
        // told the show failed.
        if (nativeContentAd == null && nativeAppInstallAd == null) {
            NativeAdapterShowFailDataWorkaround.contentAndInstallAppNull = true;
            super.onAdShowFail();
            return false;
        }

        // The binder must map these five keys to views of exactly these types, or the casts fail;
        // the media entry is a container that receives the SDK ad view.
        ImageView icon = (ImageView) binder.get("NativeAdsIconView");
        LinearLayout media = (LinearLayout) binder.get("NativeAdsMediaView");
        TextView title = (TextView) binder.get("NativeAdsTitleLabel");
        Button cta = (Button) binder.get("NativeAdsCtaButton");
        TextView description = (TextView) binder.get("NativeAdsDescriptionLabel");

        if (nativeAppInstallAd != null) {
            NativeAppInstallAdView adView = new NativeAppInstallAdView(activity.getApplicationContext());

            // Empty or missing assets are skipped, so the bound views keep whatever they showed
            // before; only the description is hidden when empty.
            if (nativeAppInstallAd.getIcon() != null &&
                    nativeAppInstallAd.getIcon().getDrawable() != null) {
                icon.setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
            }

            if (!TextUtils.isEmpty(nativeAppInstallAd.getHeadline())) {
                title.setText(nativeAppInstallAd.getHeadline());
            }

            if (!TextUtils.isEmpty(nativeAppInstallAd.getCallToAction())) {
                cta.setText(nativeAppInstallAd.getCallToAction());
            }

            if (!TextUtils.isEmpty(nativeAppInstallAd.getBody())) {
                description.setText(nativeAppInstallAd.getBody());
            } else {
                description.setVisibility(View.GONE);
            }

            //video ad if available
            if (nativeAppInstallAd.getVideoController() != null && nativeAppInstallAd.getVideoController().hasVideoContent()) {

                MediaView mediaView = new MediaView(activity.getApplicationContext());
                adView.setMediaView(mediaView);
                adView.addView(mediaView);

            } else {
                //image ad if video is not available
                List<NativeAd.Image> imageList = nativeAppInstallAd.getImages();
                // Without video, at least one image is required and only the first is shown. An
                // empty list fails the show, even though the text views were already filled above.
                if (null != imageList && imageList.size() > 0) {

                    ImageView mainImageView = new ImageView(activity.getApplicationContext());
                    mainImageView.setImageDrawable(imageList.get(0).getDrawable());
                    adView.setImageView(mainImageView);
                    adView.addView(mainImageView);
                } else {
                    NativeAdapterShowFailDataWorkaround.imageListEmpty = true;
                    super.onAdShowFail();
                    return false;
                }
            }
            // The headline, icon and call-to-action views belong to the caller's layout and are
            // registered with the new ad view; the description view is not registered.
            adView.setHeadlineView(title);
            adView.setIconView(icon);
            adView.setCallToActionView(cta);
            adView.setNativeAd(nativeAppInstallAd);
            media.addView(adView);

        } else {

            // Content ads fill the icon view from their logo, and that view is registered as the
            // logo view below.
            if (nativeContentAd.getLogo() != null &&
                    nativeContentAd.getLogo().getDrawable() != null) {
                icon.setImageDrawable(nativeContentAd.getLogo().getDrawable());
            }

            if (!TextUtils.isEmpty(nativeContentAd.getHeadline())) {
                title.setText(nativeContentAd.getHeadline());
            }

            if (!TextUtils.isEmpty(nativeContentAd.getCallToAction())) {
                cta.setText(nativeContentAd.getCallToAction());
            }

            if (!TextUtils.isEmpty(nativeContentAd.getBody())) {
                description.setText(nativeContentAd.getBody());
            } else {
                description.setVisibility(View.GONE);
            }

            NativeContentAdView adView = new NativeContentAdView(activity.getApplicationContext());
            List<NativeAd.Image> imageList = nativeContentAd.getImages();

            // Content ads have no video branch, so an image is always required for a successful
            // show.
            if (null != imageList && imageList.size() > 0) {

                ImageView mainImageView = new ImageView(activity.getApplicationContext());
                mainImageView.setImageDrawable(imageList.get(0).getDrawable());
                adView.setImageView(mainImageView);
                adView.addView(mainImageView);
                // Here the ad view joins the media container before its asset views are
                // registered, the reverse of the install-ad order.
                media.addView(adView);


                adView.setHeadlineView(title);
                adView.setLogoView(icon);
                adView.setCallToActionView(cta);
                adView.setNativeAd(nativeContentAd);


            } else {
                NativeAdapterShowFailDataWorkaround.imageListEmpty = true;
                super.onAdShowFail();

                return false;
            }
        }
        super.onAdShowSuccess();
        return true;
    }

    @Override
    public void closeNativeAd() {
        // Only one ad is destroyed, with the same install-first precedence as showNativeAd; the
        // destroyed ad's field is cleared afterwards.
        if (nativeAppInstallAd != null) {
            nativeAppInstallAd.destroy();
            nativeAppInstallAd = null;
        } else if (nativeContentAd != null) {
            nativeContentAd.destroy();
            nativeContentAd = null;
        }
    }

    @Override
    public void onContentAdLoaded(NativeContentAd nativeContentAd) {
        // A later content load overwrites this field, and success is reported once per loaded ad
        // of either kind.
        this.nativeContentAd = nativeContentAd;
        super.onAdLoadSuccess();
    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
        this.nativeAppInstallAd = nativeAppInstallAd;
        super.onAdLoadSuccess();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        public GridParams() {
        }

        public GridParams(String placement) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }


    @Override
    public void show(Activity activity) {

    }

    @Override
    public void fetch(Activity activity) {
        // Uses the loader from setup, so it depends on setup having run. Each call asks for one
        // more ad with a plain request, without the settings AdxManager adds for banners.
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public String getPlacementId() {
        if (isTestMode()) {
            return "ca-app-pub-3940256099942544/2247696110"; // test id
        } else {
            return getGridParams().placement;
        }
    }

}
