package com.cybeto.gamewall.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line text view whose text size shrinks so that the text fits its width.
 */
public class AutoResizeSingleLineTextView extends TextView {

	public AutoResizeSingleLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxLines(1);
		// Uniform autosizing works with the one-line limit set above; the method exists on
		// TextView from API level 26.
		setAutoSizeTextTypeWithDefaults(AUTO_SIZE_TEXT_TYPE_UNIFORM);
	}
}
