/*
 * Unlike InMobi's SDK, this banner ignores its placement id and the auto-refresh setting, fetches
 * nothing and shows an empty view; only load results are ever reported.
 */
package com.inmobi.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * Stand-in for InMobi's banner view (not the real SDK): a plain view; a load answers on the main
 * looper with a fill, or no-fill when a test sets {@link #answerNoFill}.
 */
public class InMobiBanner extends FrameLayout {

    public static boolean answerNoFill;

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner ad);

        void onAdLoadFailed(InMobiBanner ad, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner ad);

        void onAdDismissed(InMobiBanner ad);

        void onAdInteraction(InMobiBanner ad, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner ad);

        void onAdRewardActionCompleted(InMobiBanner ad, Map<Object, Object> rewardParams);
    }

    private BannerAdListener mListener;

    public InMobiBanner(Activity activity, long placementId) {
        super(activity);
    }

    public void setListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void setEnableAutoRefresh(boolean enable) {
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answerNoFill) {
                    mListener.onAdLoadFailed(InMobiBanner.this,
                            new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
                } else {
                    mListener.onAdLoadSucceeded(InMobiBanner.this);
                }
            }
        });
    }
}
