package com.mopub.common;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for MoPub's layout of an expanded ad (not the real SDK): a plain frame.
 */
public class CloseableLayout extends FrameLayout {

    public CloseableLayout(Context context) {
        super(context);
    }
}
