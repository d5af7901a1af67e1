package com.ixtenix.ads.premiums.listeners;

import android.view.View;

/**
 * The floater's dialog asks its ad to close (the ad's views are in the given view) and tells it
 * when the dialog is gone.
 */
public interface DialogCallback {
    void close(View view);

    /**
     * Called once the dialog is gone, so the ad stops holding it.
     */
    void removeDialogReference();
}
