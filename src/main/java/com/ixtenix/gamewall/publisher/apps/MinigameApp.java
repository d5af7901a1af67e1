package com.ixtenix.gamewall.publisher.apps;

import android.graphics.drawable.Drawable;

/**
 * A minigame of the game that the wall can start.
 */
public interface MinigameApp {

    Drawable getIcon();

    String getName();

    boolean start();
}
