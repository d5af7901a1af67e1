package com.cybeto.gamewall;

import android.content.Context;

import com.cybeto.gamewall.interfaces.OnOfferClickListener;
import com.cybeto.gamewall.interfaces.OnVideoClickListener;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

/**
 * The game wall's offer unit of the video unit type. It shows as a banner unit: no video button
 * is drawn, so the video click listener and prequalification type go unused.
 */
public class GameWallUnitOfferVideo extends GameWallUnitOfferBanner {

	public GameWallUnitOfferVideo(Context context, Publisher publisher, AppOffer appOffer,
			OnOfferClickListener onOfferClickListener, OnVideoClickListener onVideoClickListener,
			AppOffersModel.VideoPrequalType videoPrequalType, GameWallConfiguration.UnitType unitType, int column,
			int offersInRow, int index) {
		// Only the offer, index, listener and unit type reach the banner. The publisher, video
		// listener, prequal type, column and offers in row are dropped.
		super(context, appOffer, index, onOfferClickListener, unitType);
	}
}
