/*
 * Plays a bundled splash video with ExoPlayer inside a container view of the host activity, and
 * reports the start and the end through the callback. The constructor already inflates the player
 * layout into the container, builds the player and attaches it to the PlayerView, so play() only
 * has to prepare the media source. The class listens to its own player. A READY state schedules
 * playback to begin after a short pause. An ENDED state or an error leads to
 * stopAndReleaseVideoPlayer, which releases the player, removes the view and sends
 * onVideoCompleted.
 */
package com.ixtenix.funnetworks.splash;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;

public class SplashManagerExoplayer extends SplashManager implements Player.EventListener {

    public static final String TAG = SplashManagerExoplayer.class
            .getSimpleName();

    /**
     * Set only in the constructor, and null once stopAndReleaseVideoPlayer has run.
     */
    private SimpleExoPlayer exoPlayer;

    private final String videoPath = "asset:///splash_o7_video.mp4";

    public SplashManagerExoplayer(Activity activity, int container,
                                  SplashCallback callback) {
        super(activity, container, callback);
        // Runs in the constructor, so the container already shows the player layout before play()
        // is called.
        initalizeVideoPlayer();
    }

    private void initalizeVideoPlayer() {
        Log.d(TAG, "initalizeVideoPlayer");

        // The container view must be a FrameLayout, or this cast throws ClassCastException.
        FrameLayout rootLayout = (FrameLayout) mActivity.findViewById(mContainer);
        View v = View.inflate(mActivity, R.layout.activity_video, null);
        Logger.debug(TAG, "Number of childs before: "
                + rootLayout.getChildCount());
        rootLayout.addView(v);
        Logger.debug(TAG, "Number of childs after: "
                + rootLayout.getChildCount());

        TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(null);
        TrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        exoPlayer = ExoPlayerFactory.newSimpleInstance(mActivity, trackSelector);
        exoPlayer.addListener(this);

        // Looked up after addView so that the newly inflated player_view can be found in the
        // activity's hierarchy.
        PlayerView exoPlayerView = (PlayerView) mActivity.findViewById(R.id.player_view);
        exoPlayerView.setPlayer(exoPlayer);
    }

    /**
     * Preparing only loads the media; playback starts once the READY handler sets playWhenReady.
     */
    public void play() {
        Log.d(TAG, "play");
        exoPlayer.prepare(getVideoSource());
    }

    private void hideVideo() {
        Logger.debug(TAG, "");

        FrameLayout rootLayout = (FrameLayout) mActivity.findViewById(mContainer);
        rootLayout.removeView(mActivity.findViewById(R.id.player_view));
    }

    private MediaSource getVideoSource() {

        Uri mp4VideoUri = Uri.parse(videoPath);

        String userAgent = Util.getUserAgent(mActivity, mActivity.getString(R.string.app_name));
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mActivity, userAgent, null);
        return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(mp4VideoUri);

    }

    /**
     * Shared end path for normal completion and for errors. The null check lets the player be
     * released at most once, but each call still removes the view and sends onVideoCompleted.
     */
    private void stopAndReleaseVideoPlayer() {

        Log.d(TAG, "stopAndReleaseVideoPlayer");

        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }

        hideVideo();
        mCallback.onVideoCompleted();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        Log.d(TAG, "onPlayerStateChanged: playBackState: " + playbackState);
        switch (playbackState) {

            // The first READY arrives with playWhenReady false, so no start is reported yet. The
            // posted runnable sets it to true 200 ms later, and the READY report that follows
            // carries playWhenReady true, which triggers onVideoStarted. Each READY posts another
            // runnable.
            case Player.STATE_READY:
                Log.d(TAG, "onPlayerStateChanged: STATE_READY");

                if (playWhenReady) {
                    mCallback.onVideoStarted();
                }

                // Delay video start for 200 millis
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The player may have been released during the 200 ms wait.
                        if (exoPlayer != null) {
                            exoPlayer.setPlayWhenReady(true);
                        }
                    }
                }, 200);

                break;
            case Player.STATE_ENDED:
                Log.d(TAG, "onPlayerStateChanged: STATE_ENDED");

                // Runs on the main looper after getDelayMillis() (2000 ms by default), so the
                // ended video stays on screen for that pause before teardown.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopAndReleaseVideoPlayer();
                    }
                }, getDelayMillis());

                break;
            default:
                break;

        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Errors skip the delay and tear down at once, so the app still moves on through
        // onVideoCompleted.
        Log.e(TAG, "onPlayerError:\n" + error.getLocalizedMessage());
        stopAndReleaseVideoPlayer();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onSeekProcessed() {
    }
}
