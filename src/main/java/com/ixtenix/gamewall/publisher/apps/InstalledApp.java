package com.ixtenix.gamewall.publisher.apps;

import android.graphics.drawable.Drawable;

import java.net.URL;

/**
 * An app of the game's own that the wall can start.
 */
public interface InstalledApp {

    URL getIconURL();

    Drawable getIcon();

    String getName();

    boolean start();
}
