package com.cybeto.gamewall.interfaces;

import android.view.ViewGroup;

/**
 * Adds the view group the wall shows in.
 */
public interface Bee7GameWallManagerV2 extends Bee7GameWallManager {

    /**
     * The wall adds its view to this group, filling it, and makes the group visible when shown.
     */
    ViewGroup getPlaceholderViewGroup();
}
