package com.cybeto.sdk.adunit;

import android.view.TextureView;
import android.view.ViewGroup;

/**
 * What the video player tells the activity: its view to place, start, buffering, progress (in
 * milliseconds), end (progress in percent) and errors.
 */
public interface VideoCallbackListener {

    ViewGroup onSurfaceView(TextureView textureView);

    /**
     * The player passes fatal as true for both open and playback errors.
     */
    void onError(String exception, boolean fatal);

    /**
     * The player reports 100 here on completion, with fromNext false.
     */
    void onVideoEnd(int currentVideoProgress, boolean fromNext);

    void onTimeToEndUpdate(long timeToEnd);

    void onVideoStart();

    void onBuffer(boolean bufferStart);

    void onProgress(long progress, long max);
}
