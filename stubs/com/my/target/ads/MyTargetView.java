package com.my.target.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.my.target.common.MyTargetPrivacy;

/**
 * Stand-in for myTarget's banner view (not the real SDK): a plain coloured view of the standard
 * banner size (320x50 dp) that loads on the main looper.
 */
public class MyTargetView extends FrameLayout {

    public interface MyTargetViewListener {
        void onLoad(MyTargetView banner);

        void onNoAd(String reason, MyTargetView banner);

        void onClick(MyTargetView banner);
    }

    private MyTargetViewListener mListener;

    public MyTargetView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(200, 0, 60));
    }

    /** The banner takes the SDK's standard banner size, 320x50 dp, as far as its place allows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        super.onMeasure(MeasureSpec.makeMeasureSpec(resolveSize(Math.round(320 * density), widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resolveSize(Math.round(50 * density), heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    public void init(int slotId) {
    }

    public void setListener(MyTargetViewListener listener) {
        mListener = listener;
    }

    public void load() {
        MyTargetPrivacy.answerLoad(new Runnable() {
            @Override
            public void run() {
                mListener.onLoad(MyTargetView.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onNoAd("no fill", MyTargetView.this);
            }
        });
    }
}
