/*
 * Builds and drives the view that shows a native ad's VAST video, with a still image as fallback.
 * MediaLayout.Builder assembles a layout that fills its parent, carries a fixed id and holds both
 * the image view and the player view. The player reports playback events back to the layout. The
 * layout toggles visibility and forwards start and completion to a MediaListener. clear() cuts
 * both links, so a discarded layout stops calling out.
 */
package com.belbelix.sdk.nativead.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbelix.sdk.nativead.R;
import com.belbelix.sdk.nativead.internal.listeners.MediaListener;
import com.belbelix.sdk.nativead.listeners.NativeAdVastPlayerViewListener;
import com.belbelix.sdk.nativead.vast.NativeVastPlayerView;

/**
 * Displays either a regular image or a rich media (eg. a Vast Video asset).
 * The rich media is prioritised over the image, and if its playback fails for some reason the
 * image is displayed.
 */
public class MediaLayout extends RelativeLayout implements NativeAdVastPlayerViewListener {

    @Nullable
    private MediaListener listener;

    @NonNull
    private final ImageView imageView;

    @Nullable
    private NativeVastPlayerView vastPlayerView;

    /**
     * Needs both a player view builder and a media listener; build returns null without either.
     */
    public static class Builder {

        @Nullable
        private NativeVastPlayerView.Builder vastPlayerViewBuilder;

        @Nullable
        private MediaListener mediaListener;

        @NonNull
        Builder setVastPlayerView(@Nullable NativeVastPlayerView.Builder vastPlayerViewBuilder) {
            this.vastPlayerViewBuilder = vastPlayerViewBuilder;
            return this;
        }

        @NonNull
        Builder setMediaListener(@Nullable MediaListener imageListener) {
            this.mediaListener = imageListener;
            return this;
        }

        @Nullable
        public MediaLayout build(@NonNull final Context context) {
            // A missing builder and a builder that yields null end the same way, with no layout.
            final NativeVastPlayerView vastPlayerView = vastPlayerViewBuilder == null ?
                    null :
                    vastPlayerViewBuilder.build(context);

            if (vastPlayerView == null) {
                return null;
            }

            if (mediaListener == null) {
                return null;
            }

            final MediaLayout mediaLayout = new MediaLayout(context);
            mediaLayout.setListener(mediaListener);
            mediaLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            mediaLayout.setBackgroundColor(Color.TRANSPARENT);

            // This id is how BelbelixNativeAdapter finds and removes an old layout before
            // rendering again.
            mediaLayout.setId(R.id.avo_nativead_media_view);

            final LayoutParams videoPlayerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            videoPlayerLayoutParams.addRule(CENTER_IN_PARENT, TRUE);

            vastPlayerView.setLayoutParams(videoPlayerLayoutParams);
            // The layout listens to its own player, so playback events arrive in onStarted,
            // onCompleted and onError.
            vastPlayerView.setListener(mediaLayout);

            mediaLayout.setVastPlayerView(vastPlayerView);

            // Added after the image view, so the player draws above it in the RelativeLayout.
            mediaLayout.addView(vastPlayerView);

            return mediaLayout;
        }
    }

    private MediaLayout(@NonNull Context context) {
        super(context);

        final LayoutParams imageViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        //center imageview inside layout
        imageViewLayoutParams.addRule(CENTER_IN_PARENT, TRUE);

        imageView = new ImageView(context);
        imageView.setLayoutParams(imageViewLayoutParams);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        // The image stays hidden until playback fails; onError reveals it.
        imageView.setVisibility(View.GONE);

        addView(imageView);
    }

    void setListener(@Nullable MediaListener listener) {
        this.listener = listener;
    }

    void setVastPlayerView(@Nullable NativeVastPlayerView vastPlayerView) {
        this.vastPlayerView = vastPlayerView;
    }

    /**
     * The drawable shows only after an error; the click listener lets the fallback image take
     * taps.
     */
    void setImage(@Nullable Drawable drawable, @NonNull OnClickListener onClickListener) {
        imageView.setImageDrawable(drawable);
        imageView.setOnClickListener(onClickListener);
    }

    /**
     * Afterwards player events no longer reach the media listener and the player has no listener
     * of its own. The layout stays attached until its parent removes it.
     */
    void clear() {
        listener = null;
        if (vastPlayerView != null) {
            vastPlayerView.clear();
            vastPlayerView.setListener(null);
        }
    }

    // NativeAdVastPlayerViewListener

    @Override
    public void onClick() {
    }

    @Override
    public void onStarted() {
        // Makes the layout and the player visible and hides the image, undoing any visibility an
        // earlier onError set.
        setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        if (vastPlayerView != null) {
            vastPlayerView.setVisibility(View.VISIBLE);
        }

        if (listener != null) {
            listener.onVideoStarted();
        }
    }

    @Override
    public void onCompleted() {
        if (listener != null) {
            listener.onVideoCompleted();
        }
    }

    @Override
    public void onError() {
        // Posted to the view's message queue, so the visibility changes run on the UI thread on a
        // later pass.
        post(new Runnable() {
            @Override
            public void run() {
                // Without an image the whole layout is hidden rather than leaving a failed player
                // showing; with one, the image replaces the player.
                if (imageView.getDrawable() == null) {
                    setVisibility(GONE);
                } else {
                    imageView.setVisibility(VISIBLE);
                    if (vastPlayerView != null) {
                        vastPlayerView.setVisibility(GONE);
                    }
                }
            }
        });
    }
}
