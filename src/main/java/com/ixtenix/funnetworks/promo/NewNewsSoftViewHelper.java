/*
 * Overlays the view group with the given id in the host activity, blocking touches while it is
 * shown; a back press calls the abstract hideImpl that subclasses supply.
 */
package com.ixtenix.funnetworks.promo;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;

public abstract class NewNewsSoftViewHelper extends AbstractSoftViewHelper {
	
	private int includeID;
	protected Activity main;
	
	
	public NewNewsSoftViewHelper(Activity main, int includeID) {
		super();
		this.main = main;
		this.includeID = includeID;
	}

	public abstract void hideImpl();

	@Override
	protected void showInternal() {
		// The lookup runs again on every show and hide, so a missing view makes both operations
		// silent no-ops.
		ViewGroup root = (ViewGroup) main.findViewById(includeID);

		if (root == null) return;

		// swallow all touches so they don't reach views underneath
		root.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		root.setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideInternal() {
		ViewGroup root = (ViewGroup) main.findViewById(includeID);

		if (root == null) return;

		root.setVisibility(View.GONE);
	}

	@Override
	protected void cancelInternal() {

	}

	@Override
	protected boolean canShowInternal() {
		// No condition blocks showing here.
		return true;
	}

	@Override
	protected boolean onBackPressedInternal() {
		// Returns true after hideImpl regardless of the overlay's current visibility.
		hideImpl();

		return true;
	}
}
