package com.cybeto.gamewall;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybeto.gamewall.interfaces.OnOfferClickListener;
import com.cybeto.gamewall.interfaces.OnVideoClickListener;
import com.cybeto.gamewall.views.Bee7ImageView;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResultImpl;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

/**
 * A unit of the game wall that shows one offer with its icon and title. Its subclass inflates its
 * layout and finds the views; a click goes to the unit's offer click listener with the offer's
 * click result, which carries the unit type.
 */
public abstract class GameWallUnitOffer extends LinearLayout {

	protected AppOffer appOffer;
	protected AppOfferWithResult appOfferWithResult;
	protected OnOfferClickListener onOfferClickListener;
	protected int index;
	protected Bee7ImageView icon;
	protected TextView title;
	protected ProgressBar spinner;

	/**
	 * Inflation constructor. appOffer stays null, so isEmpty() is true until the unit is bound.
	 */
	public GameWallUnitOffer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GameWallUnitOffer(Context context, AppOffer appOffer, int index, OnOfferClickListener onOfferClickListener,
			OnVideoClickListener onVideoClickListener, AppOffersModel.VideoPrequalType videoPrequalType,
			GameWallConfiguration.UnitType unitType, AppOffersModel.VideoButtonPosition videoButtonPosition,
			int column, int offersInRow, int row) {
		super(context);
		update(appOffer, index, onOfferClickListener, onVideoClickListener, videoPrequalType, unitType,
				videoButtonPosition, column, offersInRow, row);
	}

	/**
	 * Binds the unit to its offer, place and listener; {@link #update(AppOffer)} then shows the
	 * offer.
	 */
	public void update(AppOffer appOffer, int index, OnOfferClickListener onOfferClickListener,
			OnVideoClickListener onVideoClickListener, AppOffersModel.VideoPrequalType videoPrequalType,
			GameWallConfiguration.UnitType unitType, AppOffersModel.VideoButtonPosition videoButtonPosition,
			int column, int offersInRow, int row) {
		// Binding only: the views are not found yet when the super constructor runs this, so
		// showing waits for the subclass to call update(AppOffer). The video listener, prequal
		// type, button position and grid place are not kept.
		this.appOffer = appOffer;
		this.index = index;
		this.onOfferClickListener = onOfferClickListener;
		// A fresh click result for each binding, carrying the unit type the click is reported
		// with.
		appOfferWithResult = new AppOfferWithResultImpl(appOffer);
		appOfferWithResult.setUnitType(unitType);
	}

	/**
	 * Shows the offer's name and its icon, loading the icon from its URL when the offer has none
	 * yet; the layout's placeholder stays until then, or when it can't be loaded.
	 */
	public void update(AppOffer appOffer) {
		this.appOffer = appOffer;
		title.setText(appOffer.getLocalizedName());
		if (appOffer.getIconDrawable() != null) {
			icon.setImageDrawable(appOffer.getIconDrawable());
		} else {
			// The icon arrives through the listener; a null bitmap leaves the layout's
			// placeholder.
			appOffer.getDefaultIconBitmap(getContext(), AppOffer.IconUrlSize.SMALL, new AppOfferDefaultIconListener() {
				public void onDefaultIcon(Bitmap bitmap) {
					if (bitmap != null) {
						icon.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	public void update() {
		update(appOffer);
	}

	/**
	 * Returns the unit's single offer, whatever id is asked.
	 */
	public AppOffer getAppOffer(String id) {
		return appOffer;
	}

	public boolean isEmpty() {
		return appOffer == null;
	}
}
