/*
 * A Button that scales itself to a resource-configured percentage while a finger is down and back
 * to full size on release or cancel. onTouchEvent maps touch actions to setOnTouchPaddingChange,
 * then hands every event to the normal button handling.
 */
package com.cybeto.gamewall.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.cybeto.gamewall.R;

public class Bee7Button extends Button {

	/**
	 * Percentage read in each constructor; a value of 90 gives a pressed scale of 0.9.
	 */
	private int scaleFactor = 0;

	public Bee7Button(Context context) {
		super(context);
		scaleFactor = getResources().getInteger(
				R.integer.bee7_touch_effect_scale_percent);
	}
	
	public Bee7Button(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleFactor = getResources().getInteger(
				R.integer.bee7_touch_effect_scale_percent);
	}

	public Bee7Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scaleFactor = getResources().getInteger(
				R.integer.bee7_touch_effect_scale_percent);
	}

	public void setOnTouchPaddingChange(boolean isPressed) {
		if (isPressed) {
			// Dividing by 100f keeps the fraction, where integer division would truncate 90 to 0.
			setScaleX(scaleFactor / 100f);
			setScaleY(scaleFactor / 100f);
			invalidate();
		} else {
			setScaleX(1f);
			setScaleY(1f);
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setOnTouchPaddingChange(true);
		} else if (event.getAction() == MotionEvent.ACTION_UP ||
				event.getAction() == MotionEvent.ACTION_CANCEL) {
			setOnTouchPaddingChange(false);
		}

		// Passing each event on keeps click handling working.
		return super.onTouchEvent(event);
	}

}
