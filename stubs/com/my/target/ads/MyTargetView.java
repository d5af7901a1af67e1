package com.my.target.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.my.target.common.MyTargetPrivacy;

/**
 * Stand-in for myTarget's banner view (not the real SDK): a plain coloured view that loads on the
 * main looper.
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
