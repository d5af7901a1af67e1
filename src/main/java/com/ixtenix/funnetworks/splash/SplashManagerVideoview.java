/*
 * Plays the splash video from a raw resource with the platform VideoView. The constructor only
 * stores its arguments, so nothing appears before play(). play() inflates its layout into the
 * container, wires the listeners and starts the video, while a background view covers it until
 * frames appear. On completion a warning text may be shown, and after getDelayMillis() the layout
 * is removed, playback is stopped and onVideoCompleted is sent.
 */
package com.ixtenix.funnetworks.splash;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Logger;

import java.util.Locale;

public class SplashManagerVideoview extends SplashManager implements
        OnCompletionListener, OnErrorListener, OnPreparedListener {

    public static final String TAG = SplashManagerVideoview.class
            .getSimpleName();
    /**
     * Cover view that is hidden once video frames render.
     */
    private FrameLayout background;
    private VideoView videoView;

    public SplashManagerVideoview(Activity activity, int container,
                                  SplashCallback callback) {
        super(activity, container, callback);
    }

    public void play() {
        Logger.debug(TAG, "");

        FrameLayout rootLayout = (FrameLayout) mActivity.findViewById(mContainer);
        View v = View.inflate(mActivity, R.layout.activity_video2, null);
        Logger.debug(TAG, "Number of childs before: " + rootLayout.getChildCount());
        rootLayout.addView(v);
        Logger.debug(TAG, "Number of childs after: " + rootLayout.getChildCount());

        String path = "android.resource://" + mActivity.getPackageName() + "/"
                + R.raw.splash_o7_video;
        videoView = (VideoView) mActivity.findViewById(R.id.videoView);
        background = (FrameLayout) mActivity.findViewById(R.id.background2);

        // MEDIA_INFO_VIDEO_RENDERING_START exists from API 17, so only there can the background
        // wait for the first frame. On older devices this class never sends onVideoStarted.
        if (Build.VERSION.SDK_INT >= 17) {
            videoView.setOnInfoListener(new OnInfoListener() {

                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    boolean result = false;
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        Logger.debug(TAG,
                                "MEDIA_INFO_VIDEO_RENDERING_START - hide background");
                        background.setVisibility(View.GONE);
                        mCallback.onVideoStarted();
                        // Returning true marks this info event as handled, and all other events
                        // are left unhandled.
                        result = true;
                    }
                    return result;
                }

            });
        }
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);

        videoView.setVideoURI(Uri.parse(path));
        videoView.start();

        // Without the info event, the background is hidden right after start instead.
        if (Build.VERSION.SDK_INT < 17) {
            background.setVisibility(View.GONE);
        }
    }

    private void hideVideo() {
        Logger.debug(TAG, "");

        FrameLayout rootLayout = (FrameLayout) mActivity.findViewById(mContainer);
        rootLayout.removeView(mActivity.findViewById(R.id.videoViewLayout));
    }

    public void onCompletion(MediaPlayer mPlayer) {
        Logger.debug(TAG, "");
        Logger.debug(TAG, "onCompletion");
        String currentCountryCode = Locale.getDefault().getCountry();
        String currentLanguageCode = Locale.getDefault().getLanguage();
        Logger.debug(TAG, currentCountryCode + "  -  " + currentLanguageCode);
        // The warning shows only when the default locale has language zh and country CN, as in
        // zh_CN; zh_TW leaves it hidden.
        if (currentCountryCode.equalsIgnoreCase("CN") &&
                currentLanguageCode.equalsIgnoreCase("zh")) {
            View warningLayout = mActivity.findViewById(R.id.layoutWarningText);
            warningLayout.setVisibility(View.VISIBLE);
        }

        // new Handler() uses the looper of the thread delivering completion. After
        // getDelayMillis() it removes the layout, stops playback, notifies the callback and then
        // makes the background visible again, in that order.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                hideVideo();
                videoView.stopPlayback();
                mCallback.onVideoCompleted();
                background.setVisibility(View.VISIBLE);
            }
        }, getDelayMillis());
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.debug(TAG, "onError (what: " + what + ", extra: " + extra + ")");

        // Returning false does not consume the error, which leaves it to VideoView's default
        // handling.
        return false;
    }

    public void onPrepared(MediaPlayer mp) {
        Logger.debug(TAG, "onPrepared");
    }
}
