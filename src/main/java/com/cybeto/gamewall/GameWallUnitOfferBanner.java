/*
 * Builds a banner unit. The parent constructor binds the offer and its click result, then this
 * constructor inflates the layout, finds the icon, title and description views, fills them, and
 * sends clicks to the listener as default-button starts with no video.
 */
package com.cybeto.gamewall;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cybeto.gamewall.interfaces.OnOfferClickListener;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

/**
 * A unit that shows an offer as a banner: its icon, title and description; a click on it starts
 * the offer through the offer click listener.
 */
public class GameWallUnitOfferBanner extends GameWallUnitOffer {

	private final TextView description;

	public GameWallUnitOfferBanner(Context context, AppOffer appOffer, int index,
			OnOfferClickListener onOfferClickListener, GameWallConfiguration.UnitType unitType) {
		// No video listener, no video and zero column, row and row count; the parent keeps only
		// the offer, index and listener and builds the click result with the unit type.
		super(context, appOffer, index, onOfferClickListener, null, AppOffersModel.VideoPrequalType.NO_VIDEO,
				unitType, AppOffersModel.VideoButtonPosition.LEFT, 0, 0, 0);
		inflate(context, R.layout.gamewall_unit_offer, this);
		icon = findViewById(R.id.gamewallGamesListItemIcon);
		title = findViewById(R.id.gamewallGamesListItemTitle);
		description = findViewById(R.id.gamewallGamesListItemDescription);
		// Called only after the views are found, since update writes to the title, icon and
		// description.
		update(appOffer);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GameWallUnitOfferBanner.this.onOfferClickListener.onOfferClick(GameWallUnitOfferBanner.this.appOffer,
						appOfferWithResult, false, Publisher.AppOfferStartOrigin.DEFAULT_BTN);
			}
		});
	}

	@Override
	public void update(AppOffer appOffer) {
		super.update(appOffer);
		// Set after the parent fills the title and icon; the constructor's update call reaches
		// here too because it is overridden.
		description.setText(appOffer.getLocalizedDescription());
	}
}
