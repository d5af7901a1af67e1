package com.ixtenix.funnetworks.promo.news.manual;

/**
 * Told each time a manual news button's image preparing ends (finished, failed or canceled).
 */
public interface OnButtonPreparer {

	/**
	 * Also called on failure and cancel, so it does not mean the image is ready.
	 */
	void onButtonPreparerDone(ManualNewsButtonHandler buttonHandler);
}
