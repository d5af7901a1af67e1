package com.cybeto.gamewall.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Base of the game wall's dialogs: no title, cancelable as asked.
 */
public class Bee7Dialog extends Dialog {

    public Bee7Dialog(Context context, boolean isCancelable) {
        super(context);
        // Requested in the constructor, before any content is set, as a window feature must be.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(isCancelable);
    }
}
