/*
 * Plays one video URL with the platform MediaPlayer into a TextureView that is handed to the
 * listener. Preparation runs asynchronously and, when done, seeks to the start position and plays
 * unless the player was paused or stopped in the meantime. While playing, a main-thread ticker
 * reports progress and time to end every 200 ms. The flags shared by the callbacks (prepared,
 * playing, finished, paused, stopped) decide what resume, replay and getProgress do, and stopVideo
 * clears prepared so that replay rebuilds the player.
 */
package com.cybeto.sdk.adunit.exoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.cybeto.sdk.adunit.VideoCallbackListener;
import com.cybeto.sdk.adunit.VideoPlayerInterface;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.GameWallConfiguration;

/**
 * Plays the offer's video with the platform's MediaPlayer into a TextureView that the listener
 * places; playback is prepared at the first resume and drawn once the view's surface exists.
 */
public class ExoVideoPlayer implements VideoPlayerInterface, TextureView.SurfaceTextureListener {

    private static final String TAG = ExoVideoPlayer.class.getSimpleName();
    /**
     * Delay between progress reports, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL_MS = 200;

    /**
     * Told when the game wall showing the video should refresh.
     */
    public interface GameWallCallback {
        void refreshGameWall();
    }

    private final Context context;
    private final String videoUrl;
    private final int startPosition;
    private final boolean looping;
    private final VideoCallbackListener listener;
    /**
     * Bound to the main looper, so the progress ticks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    private boolean muted;
    private boolean prepared;
    private boolean playing;
    private boolean finished;
    private boolean started;
    private boolean paused;
    private boolean stopped;

    /**
     * Reports position and duration in ms and the time left (duration 30000 at position 12000
     * gives 18000), then reschedules only while playing, so a pause, completion or error ends the
     * loop.
     */
    private final Runnable progressTicker = new Runnable() {
        public void run() {
            if (playing) {
                listener.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                listener.onTimeToEndUpdate(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public ExoVideoPlayer(Context context, String videoUrl, int startPosition, boolean muted, boolean looping,
                          boolean preview, VideoCallbackListener listener,
                          GameWallConfiguration.VideoPrequalGlobalConfig config, GameWallCallback gameWallCallback) {
        this.context = context;
        this.videoUrl = videoUrl;
        this.startPosition = startPosition;
        this.muted = muted;
        this.looping = looping;
        this.listener = listener;
    }

    private void prepare() {
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        // The listener gets the view before the player exists; the surface is attached later in
        // onSurfaceTextureAvailable.
        listener.onSurfaceView(textureView);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                listener.onBuffer(false);
                // A stop during preparation leaves prepared false, so neither resume nor the
                // ticker will start playback.
                if (stopped) {
                    return;
                }
                prepared = true;
                // startPosition is in milliseconds; playback waits for the next onResume if the
                // player was paused while preparing.
                mp.seekTo(startPosition);
                if (!paused) {
                    play();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                playing = false;
                finished = true;
                // The end is reported as 100 percent progress.
                listener.onVideoEnd(100, false);
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    listener.onBuffer(what == MediaPlayer.MEDIA_INFO_BUFFERING_START);
                }
                // Returning false leaves the info to the platform's default handling.
                return false;
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playing = false;
                listener.onError("MediaPlayer error " + what + "/" + extra, true);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(videoUrl);
            mediaPlayer.setLooping(looping);
            applyVolume();
            listener.onBuffer(true);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to open {0}", videoUrl);
            // Failures to open the source are fatal; the message is passed through String.valueOf
            // so a null message still gives a string.
            listener.onError(String.valueOf(e.getMessage()), true);
        }
    }

    private void play() {
        mediaPlayer.start();
        playing = true;
        // onVideoStart fires only once, not again on resume or replay.
        if (!started) {
            started = true;
            listener.onVideoStart();
        }
        // Removing before posting keeps a single ticker running when play is called repeatedly.
        handler.removeCallbacks(progressTicker);
        handler.post(progressTicker);
    }

    private void applyVolume() {
        float volume = muted ? 0f : 1f;
        mediaPlayer.setVolume(volume, volume);
    }

    public void onResume() {
        paused = false;
        // The first resume builds everything; later ones restart only a prepared, unfinished,
        // paused video.
        if (mediaPlayer == null) {
            prepare();
        } else if (prepared && !finished && !playing) {
            play();
        }
    }

    public void onPause() {
        // Also stops the prepared callback from starting playback.
        paused = true;
        if (playing) {
            mediaPlayer.pause();
            playing = false;
        }
    }

    public void stopVideo() {
        if (prepared) {
            mediaPlayer.stop();
        }
        playing = false;
        // Clearing prepared keeps onResume from restarting; replayVideo then releases and rebuilds
        // the player.
        prepared = false;
        stopped = true;
    }

    public void replayVideo() {
        if (mediaPlayer == null) {
            return;
        }
        finished = false;
        stopped = false;
        if (prepared) {
            // A replay starts from 0, not from the start position.
            mediaPlayer.seekTo(0);
            play();
        } else {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            prepare();
        }
    }

    public boolean toggleSound(boolean forceMute) {
        // forceMute always mutes; otherwise the sound is flipped. Returns true when the sound is
        // on.
        muted = forceMute || !muted;
        if (mediaPlayer != null) {
            applyVolume();
        }
        return !muted;
    }

    public int getProgress() {
        if (finished) {
            return 100;
        }
        if (!prepared || mediaPlayer.getDuration() <= 0) {
            return 0;
        }
        // 100L keeps the product in long: position 30,000,000 ms times 100 would overflow int;
        // 15000 of 60000 gives 25.
        return (int) (100L * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration());
    }

    public boolean isFinishedPlaying() {
        return finished;
    }

    public void onDestroy() {
        // The ticker is removed first, so it cannot reach the released player.
        handler.removeCallbacks(progressTicker);
        playing = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(new Surface(surface));
        }
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        // True lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
