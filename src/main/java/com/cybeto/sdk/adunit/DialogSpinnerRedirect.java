/*
 * Non-cancelable dialog showing a large spinner centred on a translucent layer that fills the
 * window. Back presses do nothing and dismiss listeners are ignored. In fullscreen mode immersive
 * flags are applied, and the window stays non-focusable until show has run, which keeps the dialog
 * from taking focus and resetting those flags as it appears.
 */
package com.cybeto.sdk.adunit;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

public class DialogSpinnerRedirect extends Dialog {
    private boolean fullscreen;

    public DialogSpinnerRedirect(Context context, boolean fullscreen) {
        // The theme is looked up by name at run time. If the style is missing, getIdentifier
        // returns 0 and the dialog falls back to the default theme.
        super(context, context.getResources().getIdentifier("Bee7_video_unit_dialog_spinner_theme", "style",
            context.getPackageName()));
        this.fullscreen = fullscreen;

        if (fullscreen && Build.VERSION.SDK_INT >= 19) {
            Utils.setImmersiveModeFlags(getWindow().getDecorView());
        }

        RelativeLayout parentLayout = new RelativeLayout(context);
        parentLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        parentLayout.setBackgroundColor(Color.parseColor("#B3474945"));

        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
            .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progress.setLayoutParams(progressParams);

        parentLayout.addView(progress);
        setContentView(parentLayout);
        // The window is made non-focusable before showing so that showing it does not take focus
        // and reset the system UI flags; show clears this flag again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Dismiss listeners are ignored
    }

    @Override
    public void onBackPressed() {
        // Back press does not close the spinner dialog
    }

    @Override
    public void show() {
        // A failing super.show is only logged. The flag calls below still run on the window.
        try {
            super.show();
        } catch (Exception e) {
            Logger.debug("Bee7Dialog", e, "Failed to show dialog");
        }

        // The immersive flags are reapplied after showing, because the window has only now been
        // attached.
        if (fullscreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Utils.setImmersiveModeFlags(getWindow().getDecorView());
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
