/*
 * Serves an offline banner from the local drawable resources listed in AdParams.O7Offline.bgndRes.
 * Each fetch builds a new ImageView sized from getWidth in dp, picks the next resource in
 * round-robin order through currBgnd, routes clicks to onAdClicked, and then reports load success;
 * with no resources it reports an OTHER failure instead. getView returns the view built by the
 * most recent successful fetch.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdParams;

public class O7OfflineBannerAdapter extends BannerAdapter<O7OfflineBannerAdapter.GridParams> {

    private static final String TAG = "O7OfflineBannerAdapter";

    private ImageView adView;
    /**
     * Index of the next resource to show; it wraps to 0 once past the end, e.g. with three
     * resources successive fetches show 0, 1, 2, 0.
     */
    private int currBgnd;

    public O7OfflineBannerAdapter(Context context, String key, O7AdType type) {
        super(context, key, type);
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void fetch(final Activity activity) {
        // Checked before any View is created in this method.
        Util.ensureUiThread();

        // A null or empty list fails the load and leaves adView as the previous fetch left it, or
        // null.
        if (AdParams.O7Offline.bgndRes == null || AdParams.O7Offline.bgndRes.length < 1) {
            super.onAdLoadFailed(O7LoadStatus.OTHER);

            return;
        }
        adView = new ImageView(activity);
        adView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int dp_width =  getWidth();
        float bgndWidth = dp_width * dm.density;
        // Height is 50dp only when the width is exactly 320dp and 90dp otherwise; e.g. width 320
        // at density 2.0 gives 640x100 px, and width 728 at density 1.5 gives 1092x135 px.
        float bgndHeight = (dp_width == 320 ? 50 : 90) * dm.density;
        RelativeLayout.LayoutParams loParams = new RelativeLayout.LayoutParams((int) bgndWidth,
                (int) bgndHeight);
        adView.setLayoutParams(loParams);

        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                O7OfflineBannerAdapter.super.onAdClicked();
            }
        });

        // The wrap is checked before use, so a shorter resource array between fetches cannot index
        // past its end.
        if (currBgnd >= AdParams.O7Offline.bgndRes.length) {
            currBgnd = 0;
        }

        // Post-increment decodes the current index and then advances it for the next fetch.
        adView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),
                AdParams.O7Offline.bgndRes[currBgnd++]));

        // A newly created ImageView starts VISIBLE, so this branch runs on every fetch; the two
        // posts run in order, hiding the view and then showing it again.
        if (adView.getVisibility() == View.VISIBLE) {
            //force adView visibility re-calculation
            adView.post(new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.GONE);
                }
            });
            adView.post(new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }

        // Success is reported synchronously, after the view, its size and its image are set.
        super.onAdLoadSuccess();
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams(){};
    }

    /**
     * No network parameters are needed, so getParams returns an empty string.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        @Override
        protected String getParams() {
            return "";
        }

    }

    @Override
    public String getPlacementId() {
        return "";
    }
}
