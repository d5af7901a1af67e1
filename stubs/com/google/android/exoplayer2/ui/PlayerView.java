/*
 * Stand-in for ExoPlayer (player view: a plain black view). The player is not rebuilt: see SimpleExoPlayer.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * The player is ignored here; ExoPlayer's view shows its video.
     */
    public void setPlayer(Player player) {
    }
}
