/*
 * Extends the MoPub ad view so a full-screen ad can sit either directly over the activity's
 * content or inside a full-screen dialog. When the view is marked transparent, a touch is
 * intercepted only if the ad's rendered pixel under it is fully transparent, so the ad's child
 * views never receive it; other touches reach the children as usual. The pixel test uses an ARGB
 * snapshot of the view that is redrawn at most every 500 ms. showAd picks the host (content root
 * or PremiumDialog), addView clears the web view background and re-adds children full size on the
 * main thread, and the close paths find the MRAID web view and ask its script to close.
 */
package com.ixtenix.talkingfriends.ad.premium;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mopub.mobileads.MoPubView;
import com.mopub.mraid.MraidBridge;
import com.ixtenix.funnetworks.util.Logger;

import java.util.Date;

public class TransparentAdView extends MoPubView {

    protected boolean isTransparent;
    protected String position;
    /**
     * Attach count minus detach count; isActive treats only a count of exactly 1 as active.
     */
    private int attached;
    private PremiumDialog dlg;
    /**
     * Time in ms of the last successful snapshot draw; starting at 0 makes the first check draw.
     */
    private long bitmapLastCreated = 0;
    private Bitmap image;
    private Canvas canvas;
    /**
     * Dialog theme resource; 0 selects the translucent fullscreen no-title theme.
     */
    private int theme;
    private int positionInWaterfall;
    private boolean is13Plus;

    public TransparentAdView(final Context context) {
        super(context);
    }

    boolean isTransparent() {
        return isTransparent;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // A non-transparent ad keeps the normal MoPubView interception.
        if (!isTransparent) {
            return super.onInterceptTouchEvent(event);
        }

        boolean isEventTargetTransparent = isEventTargetTransparent(event);

        return isEventTargetTransparent;
    }

    /**
     * Synchronized because it shares image and canvas with cleanUp. Returns false (do not
     * intercept) for a missing bitmap, a null event or a point outside the bitmap; x equal to the
     * width is already outside. Any exception is logged and also gives false.
     */
    private synchronized boolean isEventTargetTransparent(final MotionEvent event) {
        try {
            createViewBitmap();
            if (image == null || event == null) return false;
            if (event.getX() < 0 || event.getX() >= image.getWidth()) return false;
            if (event.getY() < 0 || event.getY() >= image.getHeight()) return false;

            // The float coordinates are truncated, so a touch at x = 12.7 samples pixel column 12.
            int pixelColor = image.getPixel((int) event.getX(), (int) event.getY());
            // Only an alpha of exactly 0 counts; a pixel with alpha 1 still lets the children take
            // the touch.
            boolean isTransparent = Color.alpha(pixelColor) <= 0;

            return isTransparent;
        } catch (Exception e) {
            Logger.error("MoPubTransparentViewExtension", "Error while checking event target transparency ", e);
            return false;
        }
    }

    /**
     * Redraws only when more than 500 ms have passed since the last draw and the view has a size.
     * With a draw at 1000 ms, a touch at 1400 reuses the old snapshot and a touch at 1501 redraws
     * it. The bitmap is reallocated only when the view size changed.
     */
    private synchronized void createViewBitmap() {
        final long now = new Date().getTime();
        if (now - bitmapLastCreated > 500 && getWidth() > 0 && getHeight() > 0) {
            if (image == null || image.getWidth() != getWidth() || image.getHeight() != getHeight()) {

                // if old bitmap exists, recycle it before allocating a new one
                if (image != null) image.recycle();

                try {
                    image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(image);
                } catch (OutOfMemoryError e) {
                    // On out-of-memory the image stays null, so touch checks return false, and
                    // because bitmapLastCreated is not advanced, the next touch retries the
                    // allocation.
                    image = null;
                }

            }

            if (image != null) {
                // Renders the whole view hierarchy into the snapshot bitmap.
                draw(canvas);
                bitmapLastCreated = now;
            }
        }
    }

    /**
     * Frees the snapshot; a later touch check sees image null and allocates a fresh one.
     */
    synchronized void cleanUp() {
        if (image != null) {
            image.recycle();
            image = null;
            canvas = null;
        }
    }

    /**
     * The passed layout params are ignored and the child always fills the view. The add is posted
     * to the main looper, so the child is not yet attached when this method returns.
     */
    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        final MraidBridge.MraidWebView webView = findWebView(view);

        if (webView != null) {
            // A fully transparent web view background lets the empty areas of the ad appear with
            // alpha 0 in the snapshot.
            webView.setBackgroundColor(0x00000000);
            Logger.debug("==1190==", "Making wv transparent");
        }

        final View v = view;

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                TransparentAdView.super.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        Logger.debug("==1190==", "onAttachedToWindow");

        super.onAttachedToWindow();
        synchronized (this) {
            ++attached;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.debug("==1190==", "onDetachedFromWindow");

        super.onDetachedFromWindow();
        synchronized (this) {
            --attached;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Logger.debug("==1190==", "onWindowFocusChanged = " + hasWindowFocus);

        super.onWindowFocusChanged(hasWindowFocus);
    }

    boolean isActive() {
        synchronized (this) {
            return attached == 1;
        }
    }

    void close() {
        // Searches from the activity's content root; getContext must be an Activity or the cast
        // throws.
        close(((Activity) getContext()).findViewById(android.R.id.content));
    }

    void close(View v) {
        Logger.debug("==1190==", "close, v  = " + v);

        MraidBridge.MraidWebView wv = findWebView(v);

        Logger.debug("==1190==", "close, wv = " + wv);

        // Does nothing if no MRAID web view is found under v.
        if (wv != null) {
            wv.loadUrl("javascript:mraid.close()");
        }
    }

    /**
     * Depth-first search over children from last to first, so the web view in the last-added
     * subtree is found before earlier ones.
     */
    private static MraidBridge.MraidWebView findWebView(View v) {
        if (v instanceof MraidBridge.MraidWebView) {
            return (MraidBridge.MraidWebView) v;
        }

        if (!(v instanceof ViewGroup)) {
            return null;
        }

        ViewGroup vg = (ViewGroup) v;

        for (int index = vg.getChildCount() - 1; index >= 0; --index) {
            MraidBridge.MraidWebView wv = findWebView(vg.getChildAt(index));
            if (wv != null) return wv;
        }

        return null;
    }

    /**
     * Moves v out of vg into a dialog. A new dialog is created and shown only when transparent;
     * otherwise the existing dlg is reused and not shown again.
     */
    void moveToDlg(ViewGroup vg, View v) {
        vg.removeView(v);

        if (isTransparent) {
            dlg = new PremiumDialog(getContext());
        }

        dlg.addView(v);

        if (isTransparent) {
            dlg.show();
        }
    }

    @SuppressWarnings("unused")
	void showAd(final String position) {
        this.position = position;
        if (isTransparent) {
            ViewGroup vg = (ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content);
            vg.addView(this);
        }
        else {
            this.dlg = new PremiumDialog(getContext());
            this.dlg.addView(this);
            this.dlg.show();
        }
    }

    void hideAd() {
        // A null dlg means the ad lives in the content root, so the close goes through the
        // activity; otherwise the dialog searches its own layout.
        if (dlg == null) {
            close();
        }
        else {
            dlg.close();
        }
    }

    /**
     * Detaches from whichever parent holds the view, then frees the snapshot bitmap.
     */
    void removeAd() {
        ViewParent vp = getParent();

        if (vp != null) {
            ((ViewGroup) vp).removeView(this);
        }

        cleanUp();
    }

    void setTheme(int theme) {
        this.theme = theme;
    }

    @SuppressWarnings("unused")
	void clicked() {
    }

    void markPositionInWaterfall(int positionInWaterfall) {
        this.positionInWaterfall = positionInWaterfall;
    }

    int positionInWaterfall() {
        return positionInWaterfall;
    }

    void mark13Plus(boolean is13Plus) {
        this.is13Plus = is13Plus;
    }

    boolean is13Plus() {
        return is13Plus;
    }

    String getName() {
        // Gives "mopub-13plus" when marked 13-plus, otherwise "mopub".
        return "mopub" + (is13Plus ? "-13plus" : "");
    }


    /**
     * Full-screen, non-cancelable dialog hosting the ad in a frame layout; removing a view from
     * that layout dismisses the dialog and clears the outer dlg.
     */
    private class PremiumDialog extends Dialog {
        private PremiumFrameLayout fl;
        @SuppressWarnings("unused")
		private Activity main;

        PremiumDialog(Context context) {
            super(context, theme == 0 ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : theme);

            main = (Activity) context;

            fl = new PremiumFrameLayout(getContext());
            setContentView(fl, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Cancel is disabled; the back key is routed through onBackPressed instead.
            setCancelable(false);
            setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    // Consumes key code 84 only on its first press (repeat count 0); every other
                    // key gets default handling.
                    return (i == 84 && keyEvent.getRepeatCount() == 0);
                }
            });
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();

            // Sets hardware acceleration on the dialog window once it is attached.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }

        void addView(View v) {
            fl.addView(v);
        }

        void removeView(View v) {
            fl.removeView(v);
        }

        @Override
        public void show() {
            // show the dialog non-focusable with the activity's system UI visibility, then make it focusable
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // Copies the activity's system UI visibility so the dialog matches its bars.
            getWindow().getDecorView().setSystemUiVisibility(main.getWindow().getDecorView().getSystemUiVisibility());

            super.show();

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        @Override
        public void onBackPressed() {
            // Back asks the ad script to close rather than dismissing the dialog directly.
            close();
        }

        void close() {
            TransparentAdView.this.close(fl);
        }

        private class PremiumFrameLayout extends FrameLayout {
            PremiumFrameLayout(Context context) {
                super(context);
            }

            @Override
            public void addView(View v) {
                super.addView(v);

                Logger.debug("==1190==", "addView = " + v);
            }

            @Override
            public void removeView(View v) {
                super.removeView(v);

                Logger.debug("==1190==", "removeView = " + v);

                // Removing any view dismisses the whole dialog and nulls dlg, so a later hideAd
                // falls back to closing through the activity.
                dismiss();
                dlg = null;
            }
        }
    }
}
