/*
 * Shows and hides a view group, found by id in the host activity, as an overlay that eats every
 * touch while visible. Subclasses supply hideImpl, which a back press calls.
 */
package com.ixtenix.funnetworks.promo;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;

public abstract class NewGridSoftViewHelper extends AbstractSoftViewHelper {
	
	
	private int includeID;
	protected Activity main;
	
	
	public NewGridSoftViewHelper(Activity main, int includeID) {
		super();
		this.main =  main;
		this.includeID = includeID;
	}

	public abstract void hideImpl();

	@Override
	protected void showInternal() {
		// The view is looked up on each show and hide rather than stored, so when the id is not
		// found both calls return silently.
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
		// Showing is always permitted at this level.
		return true;
	}

	@Override
	protected boolean onBackPressedInternal() {
		// Returns true after calling hideImpl, whether or not the overlay was visible.
		hideImpl();
		
		return true;
	}
}
