package com.ixtenix.talkingtomjetski2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.gamewall.publisher.GWManager;

/**
 * The app's game wall manager: the wall shows in the main activity's placeholder, which hides with
 * the wall.
 */
public class GameWallManager extends GWManager {

    public GameWallManager(Activity activity, ViewGroup placeholderViewGroup) {
        super(activity, placeholderViewGroup);
    }

    @Override
    public void hideView() {
        // Hides the wall, then its placeholder, which MainActivity adds full screen and hidden.
        hide();
        getPlaceholderViewGroup().setVisibility(View.GONE);
    }
}
