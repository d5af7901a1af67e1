package com.cybeto.gamewall.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of the game wall's units (an offer's icon).
 */
public class Bee7ImageView extends ImageView {

	/**
	 * The two-argument constructor lets the units' layouts inflate it.
	 */
	public Bee7ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
