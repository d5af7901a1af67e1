/*
 * A RelativeLayout that shows itself when a child is added and sets itself GONE once its children
 * drop to a limit that depends on the API level. Its listeners are attached only in
 * onFinishInflate, so an instance built in code through a constructor gets no click or hierarchy
 * handling. The click listener only logs, but it makes the view clickable, so taps on the
 * placeholder are consumed rather than passed to views beneath.
 */
package com.ixtenix.funnetworks.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Logger;

public class SoftViewPlaceholderView extends RelativeLayout {

	public SoftViewPlaceholderView(Context context) {
		super(context);
	}

	public SoftViewPlaceholderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SoftViewPlaceholderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}

	private void init() {
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Logger.verbose("");
			}
		});

		setOnHierarchyChangeListener(new OnHierarchyChangeListener() {

			@Override
			public void onChildViewAdded(View parent, View child) {
				Logger.verbose("parent = " + parent + ", child = " + child);
				// isShown is also false when an ancestor is hidden; in that case setting VISIBLE
				// here changes only this view.
				if (!isShown()) {
					setVisibility(VISIBLE);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				Logger.verbose("parent = " + parent + ", child = " + child);
				// The limit is 0 on API 18 and above and 1 below. Example: with one child left
				// after a removal, the view stays visible on API 18 but becomes GONE on API 17.
				int childCountLimit = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? 0 : 1);
				if (getChildCount() <= childCountLimit) {
					setVisibility(GONE);
				}
			}
		});
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
}
