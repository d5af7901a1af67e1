package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

/**
 * Stand-in for Google Ad Manager's banner view (not the real SDK): a plain coloured view of its
 * ad size (320x50 dp unless set) that loads on the main looper.
 */
public class PublisherAdView extends FrameLayout {

    private AdListener mAdListener;
    private AdSize mAdSize = AdSize.BANNER;

    public PublisherAdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(52, 168, 83));
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Only the first size is used, while Ad Manager can serve any size listed.
     */
    public void setAdSizes(AdSize... adSizes) {
        mAdSize = adSizes[0];
    }

    /** The banner takes its ad size, as far as its place allows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(resolveSize(mAdSize.getWidthInPixels(getContext()), widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resolveSize(mAdSize.getHeightInPixels(getContext()), heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        MobileAds.answerLoad(new Runnable() {
            @Override
            public void run() {
                mAdListener.onAdLoaded();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
