/*
 * Stand-in for ExoPlayer's player. The player is not rebuilt: it decodes and draws nothing. It
 * opens the media, reads its duration and reports the states a real player goes through on the
 * main looper: ready once prepared, and ended when the duration has passed after playback starts.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long durationMs;

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        state = STATE_BUFFERING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    durationMs = mediaSource.load();
                } catch (IOException e) {
                    state = STATE_IDLE;
                    for (EventListener listener : new ArrayList<>(listeners)) {
                        listener.onPlayerError(new ExoPlaybackException(e));
                    }
                    return;
                }
                changeState(STATE_READY);
                if (playWhenReady) {
                    play();
                }
            }
        });
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (state == STATE_READY) {
            changeState(STATE_READY);
            if (playWhenReady) {
                play();
            }
        }
    }

    private void play() {
        // Unlike ExoPlayer, pausing does not cancel this, so the player still reaches ended one
        // duration after playback starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                changeState(STATE_ENDED);
            }
        }, durationMs);
    }

    private void changeState(int newState) {
        state = newState;
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    public void stop() {
        // Drops every pending ready or end callback but, unlike ExoPlayer, does not tell listeners
        // of the switch to idle.
        handler.removeCallbacksAndMessages(null);
        state = STATE_IDLE;
    }

    public void release() {
        stop();
        listeners.clear();
    }
}
