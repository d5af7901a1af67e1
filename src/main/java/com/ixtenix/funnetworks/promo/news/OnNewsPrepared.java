package com.ixtenix.funnetworks.promo.news;

/**
 * Told once, when a news preparer has prepared what its precache strategy asks for.
 */
public interface OnNewsPrepared {

	/**
	 * Called once per preparer, so listeners need not guard against repeats.
	 */
	void onPreparerDone();
}
