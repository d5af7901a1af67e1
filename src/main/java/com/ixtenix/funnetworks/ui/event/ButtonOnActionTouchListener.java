package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of a button: shows it pressed while touched and acts through onRelease when the
 * touch is lifted over it; a touch that is cancelled or lifted elsewhere does nothing.
 */
public class ButtonOnActionTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                // Coordinates are relative to the view, so for a width of 100, x = 100 is already
                // outside.
                boolean inside = event.getX() >= 0 && event.getX() < v.getWidth()
                        && event.getY() >= 0 && event.getY() < v.getHeight();
                // Unpressed before onRelease runs, so the action sees the button released.
                v.setPressed(false);
                if (inside) {
                    onRelease(v, event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                break;
            default:
                break;
        }
        // Always consumes the touch: the view's own click handling never runs, and consuming the
        // down is what makes the rest of the gesture arrive here.
        return true;
    }

    /**
     * Called when the touch is lifted over the button.
     */
    public void onRelease(View v, MotionEvent event) {
        // An override keeps the click sound only by calling super.
        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
    }
}
