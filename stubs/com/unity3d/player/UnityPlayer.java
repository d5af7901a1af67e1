/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer). The game itself
 * runs in Unity and is not rebuilt: this view only shows a plain colour, keeps the current activity
 * and keeps and prints each message that the Java side sends to the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Each message sent to the game, as "gameObject.method(message)". */
    public static final List<String> messages = new ArrayList<String>();

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setBackgroundColor(Color.rgb(40, 90, 160));
    }

    /** Stops the engine; the stand-in runs none. */
    public void quit() {
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("UnitySendMessage " + line);
    }
}
