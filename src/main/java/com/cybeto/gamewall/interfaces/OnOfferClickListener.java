package com.cybeto.gamewall.interfaces;

import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

/**
 * Receives a click on a game wall unit's offer, with the unit's click result and where the click
 * came from.
 */
public interface OnOfferClickListener {

	/**
	 * appOffer is the unit's current offer. videoOffered is false from banner units, and origin is
	 * set on the result before the publisher resolves it.
	 */
	void onOfferClick(AppOffer appOffer, AppOfferWithResult appOfferWithResult, boolean videoOffered,
			Publisher.AppOfferStartOrigin origin);
}
