package com.mintegral.msdk.out;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.mintegral.msdk.MIntegralSDK;

/**
 * Stand-in for the Mintegral SDK's banner view (not the real SDK): a plain coloured view of the
 * size it is initialised with that loads on the main looper.
 */
public class MTGBannerView extends FrameLayout {

    public String unitId;
    private BannerAdListener mListener;
    private BannerSize mSize = new BannerSize(BannerSize.STANDARD_TYPE, 0, 0);

    public MTGBannerView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 140, 0));
    }

    /** The banner takes the size it was initialised with, as far as its place allows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        super.onMeasure(MeasureSpec.makeMeasureSpec(resolveSize(Math.round(mSize.getWidth() * density), widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resolveSize(Math.round(mSize.getHeight() * density), heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    public void init(BannerSize size, String unitId) {
        this.unitId = unitId;
        mSize = size;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void load() {
        MIntegralSDK.answerLoad(new Runnable() {
            @Override
            public void run() {
                mListener.onLoadSuccessed();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onLoadFailed("no fill");
            }
        });
    }

    public void release() {
    }
}
