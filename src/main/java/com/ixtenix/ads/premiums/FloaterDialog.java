/*
 * Full-screen, non-cancelable dialog whose content is one FrameLayout holding the ad views given
 * to addView. Closing, whether through the back key or close(), is handed to the DialogCallback
 * together with that layout. Removing a view from the layout dismisses the dialog and tells the
 * callback to drop its reference to it.
 */
package com.ixtenix.ads.premiums;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ixtenix.ads.premiums.listeners.DialogCallback;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;

public class FloaterDialog extends Dialog {
	private O7AdsLogger mLogger;
	private Activity main;
	private FloaterFrameLayout fl;
	private DialogCallback dialogCallback;
	
	/**
	 * The context must be an Activity, because it is cast and later read in show(); a theme of 0
	 * falls back to the translucent no-title full-screen style.
	 */
	FloaterDialog(Context context, int theme, DialogCallback pDialogCallback) {
        super(context, 0!=theme ? theme : android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mLogger = O7AdsLoggerFactory.getO7AdsLogger(this.getClass().getSimpleName());
        dialogCallback = pDialogCallback;
        main = (Activity) context;
        fl = new FloaterFrameLayout(getContext());
        setContentView(fl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Back is still handled, since onBackPressed routes to close() instead of cancelling the
        // dialog.
        setCancelable(false);
        
        // Swallow the first press of the search key.
      	setOnKeyListener(new OnKeyListener() {
	    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	    			boolean result = false;
	        		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
	        			result = true;
	        		}
	    			return result;
	    		}
      	});
    }
	
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    
    void addView(View view) {
    	fl.addView(view);
    }
    
    void removeView(View view) {
    	fl.removeView(view);
    }
    
    // Shows the dialog without focus, keeping the activity's system UI visibility.
	@Override
	public void show() {
		// The not-focusable flag is held only while super.show() runs and is cleared right after,
		// so the visible dialog can take focus and key events.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		getWindow().getDecorView().setSystemUiVisibility(main.getWindow().getDecorView().getSystemUiVisibility());
		
		super.show();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
    
	@Override
	public void onBackPressed() {
		close();
	}
	
	/**
	 * Does not dismiss by itself; dismissal happens only when the callback's handling removes a
	 * view from fl.
	 */
	void close() {
		dialogCallback.close(fl);
	}
	
    private class FloaterFrameLayout extends FrameLayout {

		FloaterFrameLayout(Context context) {
			super(context);
		}
		
		@Override
		public void addView(View view) {
			super.addView(view);
			mLogger.debug("==1190==", "addView = " + view);
		}
		
		/**
		 * Any removal, not only that of the last child, dismisses the dialog and clears the
		 * callback's reference.
		 */
		@Override
		public void removeView(View view) {
			super.removeView(view);
			mLogger.debug("==1190==", "removeView = " + view);
			FloaterDialog.this.dismiss();
			dialogCallback.removeDialogReference();
		}
   
    }
}
