/*
 * A TextView that shrinks or grows to a resource-configured percentage of its size while pressed
 * and returns to full size when the touch ends or is cancelled. onTouchEvent chooses the pressed
 * or released state from the action and calls setOnTouchPaddingChange, which sets both scale axes
 * and redraws.
 */
package com.cybeto.gamewall.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cybeto.gamewall.R;

public class Bee7TextView extends TextView {

	/**
	 * Percentage from resources, 0 until a constructor sets it; 100 leaves the view unchanged.
	 */
	private int scaleFactor = 0;

	public Bee7TextView(Context context) {
		super(context);
		scaleFactor = getResources().getInteger(
				R.integer.bee7_touch_effect_scale_percent);
	}

	public Bee7TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleFactor = getResources().getInteger(
				R.integer.bee7_touch_effect_scale_percent);
	}

	public Bee7TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scaleFactor = getResources().getInteger(
				R.integer.bee7_touch_effect_scale_percent);
	}

	public void setOnTouchPaddingChange(boolean isPressed) {
		if (isPressed) {
			// Float division turns a percentage such as 85 into a scale of 0.85.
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

		// The result of the superclass handling is returned unchanged.
		return super.onTouchEvent(event);
	}

}
