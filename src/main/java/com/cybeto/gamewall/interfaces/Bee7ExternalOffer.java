package com.cybeto.gamewall.interfaces;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.cybeto.sdk.publisher.appoffer.AppOfferV2;

/**
 * An offer from an external network, extending the regular app offer with its own icon view, texts
 * and event callback.
 */
public interface Bee7ExternalOffer extends AppOfferV2 {

	/**
	 * Provides the view containing the icon of the offer
	 * @return View containing the icon
	 */
	View getIconLayout();

	/**
	 * Sets the view containing the icon of the offer
	 * @param iconLayout {@link View} containing the icon.
	 */
	void setIconLayout(View iconLayout);

	/**
	 * Returns the name of the offer
	 * @return the offer name
	 */
	String getName();

	/**
	 * Returns the drawable of the offer icon
	 * @return the offer icon drawable
	 */
	Drawable getIcon();

	/**
	 * Body text of the ad as supplied by the offer.
	 */
	String getAdBody();

	/**
	 * Label for the call-to-action button of the ad.
	 */
	String getCtaText();

	/**
	 * Receiver for click, impression, close and update events of this offer.
	 */
	OfferCallback getOfferCallback();

	/**
	 * Callback for some offer events.
	 */
	interface OfferCallback {
		/**
		 * Triggerer when click on the offer has been recognized
		 * @param offer - the offer instance whose view has been clicked
		 */
		void onClick(Bee7ExternalOffer offer);

		/**
		 * Triggerer when the offer has been seen by the user
		 * @param offer - the offer instance whose view has been renderer to the screen
		 */
		void onImpression(Bee7ExternalOffer offer);

		/**
		 * Triggered when the offer is dismiss by the user
		 * @return false to prevent the offer from being removed from the screen
		 */
		boolean onClose(Bee7ExternalOffer offer);

		/**
		 * Triggered when the offer has been created or updated
		 * @param offer - the offer instance which owns the current callback
		 */
		void onUpdate(Bee7ExternalOffer offer);
	}

}
