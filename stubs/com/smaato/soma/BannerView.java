package com.smaato.soma;

import android.content.Context;
import android.view.View;

import com.smaato.soma.internal.requests.settings.UserSettings;

/**
 * Stand-in for Smaato's banner view (not the real SDK): a plain View of its ad dimension's size
 * (320x50 dp by default); a load is answered through
 * {@link AdSettings#answerLoad}.
 */
public class BannerView extends View implements AdDownloaderInterface {

    private final AdSettings mAdSettings = new AdSettings();
    private final UserSettings mUserSettings = new UserSettings();
    private AdListenerInterface mListener;

    public BannerView(Context context) {
        super(context);
    }

    /** The banner takes its ad dimension's size, as far as its place allows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        super.onMeasure(MeasureSpec.makeMeasureSpec(resolveSize(Math.round(mAdSettings.getAdDimension().width * density), widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resolveSize(Math.round(mAdSettings.getAdDimension().height * density), heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    public void addAdListener(AdListenerInterface listener) {
        mListener = listener;
    }

    public AdSettings getAdSettings() {
        return mAdSettings;
    }

    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    /**
     * Ignored here, so a banner never reloads by itself, unlike Smaato's SDK, which reloads on a
     * timer when enabled.
     */
    public void setAutoReloadEnabled(boolean enabled) {
    }

    public void asyncLoadNewBanner() {
        mAdSettings.answerLoad(mUserSettings, answer(ErrorCode.NO_ERROR), answer(ErrorCode.NO_AD_AVAILABLE));
    }

    private Runnable answer(final ErrorCode errorCode) {
        return new Runnable() {
            @Override
            public void run() {
                mListener.onReceiveAd(BannerView.this, new ReceivedBannerInterface() {
                    @Override
                    public ErrorCode getErrorCode() {
                        return errorCode;
                    }
                });
            }
        };
    }
}
