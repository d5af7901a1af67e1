package com.mintegral.msdk.nativex.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.mintegral.msdk.out.Campaign;

/**
 * Stand-in for the Mintegral SDK's native media view (not the real SDK): a plain coloured view.
 */
public class MTGMediaView extends FrameLayout {

    public MTGMediaView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 140, 0));
    }

    public void setNativeAd(Campaign campaign) {
    }
}
