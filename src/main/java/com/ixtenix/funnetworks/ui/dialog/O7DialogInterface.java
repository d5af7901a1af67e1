package com.ixtenix.funnetworks.ui.dialog;

import android.view.View;

/**
 * A view that a dialog shows as its content.
 */
public interface O7DialogInterface {
    void cancel();

    View getDialogView();
}
