package com.welrenex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the WelreNex SDK's banner view (not the real SDK): a plain view; a load answers on
 * the main looper with a fill and an impression, or no-fill when a test sets {@link #answerNoFill}.
 */
public class WelreNexBannerView extends FrameLayout {

    public static boolean answerNoFill;

    public WelreNexBannerView(Context context) {
        super(context);
    }

    public void onAttached(Activity activity) {
    }

    public void loadAd(String placementId, int flags, final AdEventsListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answerNoFill) {
                    listener.adFailedToLoad();
                } else {
                    listener.adLoaded();
                    listener.adImpression();
                }
            }
        });
    }
}
