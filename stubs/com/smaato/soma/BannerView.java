package com.smaato.soma;

import android.content.Context;
import android.view.View;

import com.smaato.soma.internal.requests.settings.UserSettings;

/**
 * Stand-in for Smaato's banner view (not the real SDK): a plain View; a load is answered through
 * {@link AdSettings#answerLoad}.
 */
public class BannerView extends View implements AdDownloaderInterface {

    private final AdSettings mAdSettings = new AdSettings();
    private final UserSettings mUserSettings = new UserSettings();
    private AdListenerInterface mListener;

    public BannerView(Context context) {
        super(context);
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
