/*
 * Loads a Mintegral native ad and fills host-supplied views with it. setup initialises the shared
 * SDK, fetch creates an MtgNativeHandler for the unit id and loads, and onAdLoaded keeps the first
 * returned Campaign. showNativeAd then binds that campaign's icon, title, call-to-action and
 * description into views found by fixed keys in adViewHolders, adds an MTGMediaView and registers
 * views with the handler. Icon images download on a background AsyncTask, and SDK callbacks
 * forward to the base adapter's load, click and show callbacks.
 */
package com.ixtenix.inventory.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mintegral.msdk.nativex.view.MTGMediaView;
import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.Frame;
import com.mintegral.msdk.out.MtgNativeHandler;
import com.mintegral.msdk.out.NativeListener;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.NativeAdapter;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class MobvistaNativeAdapter extends NativeAdapter<MobvistaNativeAdapter.GridParams> implements NativeListener.NativeAdListener {

    private static final String    TAG = Logger.createTag(MobvistaNativeAdapter.class);

    private MtgNativeHandler       nativeHandle;
    /**
     * First campaign from the latest non-empty load; it is null until one arrives and is never
     * cleared.
     */
    private Campaign               campaign = null;

    public MobvistaNativeAdapter(Context context, String partnerId,
            O7AdType adType) {
        super(context, partnerId, adType);
    }

    @Override
    public void closeNativeAd() {

    }

    @Override
    public void fetch(Activity activity) {
        Map<String, Object> nativeProperties = MtgNativeHandler.getNativeProperties(getPlacementId());
        nativeHandle = new MtgNativeHandler(nativeProperties, activity.getApplicationContext());
        NativeListener.Template template = new NativeListener.Template(2,1);
        nativeHandle.addTemplate(template);
        // The template and listener are set before load so that onAdLoaded receives the campaigns.
        nativeHandle.setAdListener(this);
        nativeHandle.load();
    }

    @Override
    public String getPlacementId() {
        return getGridParams().unitId;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void onAdClick(Campaign clickedCampaign) {
        Logger.debug(TAG, "onAdClick");
        super.onAdClicked();
    }

    @Override
    public void onAdFramesLoaded(List<Frame> frames) {

    }

    @Override
    public void onAdLoadError(String errorMessage) {
        Logger.debug(TAG, "onAdLoadError: %s", errorMessage);
        super.onAdLoadFailed(O7LoadStatus.OTHER);
    }

    @Override
    public void onAdLoaded(List<Campaign> mCampaigns, int templateType) {
        Logger.debug(TAG, "onAdLoaded");
        // A null or empty list still reports success but leaves campaign as it was, so
        // showNativeAd then uses an earlier campaign, or fails when there has been none.
        super.onAdLoadSuccess();
        if(mCampaigns != null && mCampaigns.size() >0) {
            campaign = mCampaigns.get(0);
        }
    }

    @Override
    public void onLoggingImpression(int adType) {

    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        MobvistaManager.initMobvista(this, activity, getGridParams().appId, getGridParams().sign);
    }

    @Override
    public void show(Activity activity) {
    }

    @Override
    public boolean showNativeAd(Activity activity, Map<String, View> adViewHolders) {
        boolean result = false;
        // With no campaign, the show fails at once and false is returned.
        if (campaign == null) {
            super.onAdShowFail();
        } else {
            // Views are looked up by fixed keys; a missing key gives null, and each view must be
            // of its cast type.
            ImageView mIconView = (ImageView) adViewHolders
                    .get("NativeAdsIconView");
            LinearLayout mMediaView = (LinearLayout) adViewHolders
                    .get("NativeAdsMediaView");
            TextView mTitleView = (TextView) adViewHolders
                    .get("NativeAdsTitleLabel");
            Button mCTAButton = (Button) adViewHolders
                    .get("NativeAdsCtaButton");
            TextView mDescView = (TextView) adViewHolders
                    .get("NativeAdsDescriptionLabel");

            String iconUrl = campaign.getIconUrl();
            // The icon downloads in the background and is set when the task finishes, after this
            // method has returned.
            if (!TextUtils.isEmpty(iconUrl) && mIconView != null) {
                ImageLoadTask task = new ImageLoadTask(iconUrl) {
                    public void onRecived(Drawable drawable) {
                        mIconView.setImageDrawable(drawable);
                    }
                };
                task.execute();
            }

            // Each text is set only when both the value and its view are present.
            if (campaign.getAppName() != null && mTitleView != null) {
                mTitleView.setText(campaign.getAppName());
            }

            if (campaign.getAdCall() != null && mCTAButton != null) {
                mCTAButton.setText(campaign.getAdCall());
            }

            if (campaign.getAppDesc() != null && mDescView != null) {
                mDescView.setText(campaign.getAppDesc());
            }

            // A media view filling the container shows the campaign's creative; the container,
            // icon and button are registered with the handler for this campaign, but the title and
            // description are not.
            MTGMediaView mtgMediaView = new MTGMediaView(activity);
            mtgMediaView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mtgMediaView.setNativeAd(campaign);
            mMediaView.addView(mtgMediaView);
            nativeHandle.registerView(mMediaView, campaign);
            nativeHandle.registerView(mIconView, campaign);
            nativeHandle.registerView(mCTAButton, campaign);

            result = true;
            // Success is reported once the views are bound, without waiting for the icon.
            super.onAdShowSuccess();
        }

        return result;
    }

    /**
     * Downloads an image off the main thread. Subclasses supply onRecived, which gets the
     * drawable, or null when the URL is malformed or reading fails.
     */
    private static abstract class ImageLoadTask extends AsyncTask<Void, Void, Drawable> {
        private String url;
        public ImageLoadTask(String url) {
            this.url = url;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            URL aURL;
            BitmapDrawable drawable = null;
            try {

                aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                // Connect and read each time out after 30 * 1000 = 30000 ms.
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                InputStream is = (InputStream) conn.getContent();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int nRead;
                // Copies the stream into memory 4096 bytes at a time until read returns -1.
                byte[] data = new byte[1024 * 4];

                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    baos.write(data, 0, nRead);
                }
                byte[] rawData = baos.toByteArray();

                // decodeByteArray gives null for bytes that are not a decodable image.
                Bitmap img = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);

                drawable = new BitmapDrawable(img);
                is.close();
                baos .close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return drawable;

        }

        @Override
        protected void onPostExecute(Drawable result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread, so onRecived may touch views.
            onRecived(result);

        }

        public abstract void onRecived(Drawable result);
    }

    /**
     * unitId is the placement id and feeds the native properties; appId and sign go to SDK setup.
     */
    public static class GridParams extends BaseAdapter.GridParams implements
            NonObfuscatable {

        public String unitId;
        public String appId;
        public String sign;

        public GridParams() {
        }

        public GridParams(String unitId, String appId, String sign) {
            this.unitId = unitId;
            this.appId = appId;
            this.sign = sign;
        }

        @Override
        protected String getParams() {
            return "unitId=" + unitId + ", appId=" + appId + ", sign=" + sign;
        }
    }
}
