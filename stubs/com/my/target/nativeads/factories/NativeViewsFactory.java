package com.my.target.nativeads.factories;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for myTarget's native views factory (not the real SDK): the media view is a plain
 * coloured view.
 */
public class NativeViewsFactory {

    public static View getMediaAdView(Context context) {
        View view = new View(context);
        view.setBackgroundColor(Color.rgb(200, 0, 60));
        return view;
    }
}
