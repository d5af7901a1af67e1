package com.ixtenix.o7sdk;

import android.app.Activity;

import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.funnetworks.game.GoogleGameCenter;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.ui.obstructions.DisplaySafeArea;
import com.ixtenix.talkingfriends.event.EventBus;

/**
 * The app SDK facade: the start initialises it with the main activity, and the bridges reach the
 * SDK's parts through it.
 */
public class O7SDK {
    private static Activity activity;
    private static GameCenter gameCenter;

    public static void init(Activity mainActivity) {
        activity = mainActivity;
        // Follows the activity's lifecycle over the EventBus from its create (-5) on.
        gameCenter = new GoogleGameCenter(mainActivity, EventBus.getInstance());
    }

    public static GameCenter getGameCenter() {
        return gameCenter;
    }

    public static DisplaySafeArea getSafeArea() {
        return DisplayObstructionsHelper.getSafeArea();
    }
}
