package com.ixtenix.funnetworks.ui;

/**
 * Base of the views shown over the game (soft views): show only when the subclass can, and hand
 * back presses to it.
 */
public abstract class AbstractSoftViewHelper {

	protected abstract boolean canShowInternal();

	protected abstract void showInternal();

	protected abstract void hideInternal();

	protected abstract void cancelInternal();

	protected abstract boolean onBackPressedInternal();

	/**
	 * Returns whether the view was shown.
	 */
	public boolean show() {
		// A refused show does nothing and returns false; showInternal runs only when
		// canShowInternal allows it.
		if (!canShowInternal()) {
			return false;
		}
		showInternal();
		return true;
	}

	public void hide() {
		hideInternal();
	}

	public boolean onBackPressed() {
		return onBackPressedInternal();
	}
}
