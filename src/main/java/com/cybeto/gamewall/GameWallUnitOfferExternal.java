/*
 * Builds a game-wall cell that shows a host-supplied offer as a native ad. The constructor hands
 * the superclass the offer with a fixed LEFT video-button position and no listeners. It then
 * inflates the layout in init, optionally pads the first unit, and calls update, which fills in
 * the description, ad label and CTA text. getAdViews exposes the inflated views under the
 * NativeAds* key strings so an ad renderer can bind to them. setMediaViewSize sizes the media
 * container to 16:9. init must run before update, because update dereferences the views that init
 * looks up.
 */
package com.cybeto.gamewall;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybeto.gamewall.interfaces.Bee7ExternalOffer;
import com.cybeto.gamewall.views.Bee7Button;
import com.cybeto.gamewall.views.Bee7ImageView;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

import java.util.HashMap;
import java.util.Map;

public class GameWallUnitOfferExternal extends GameWallUnitOffer {
	
	/**
	 * Keys for the map returned by getAdViews.
	 */
	public static final String NativeAdsContainerView = "NativeAdsContainerView";
	public static final String NativeAdsMediaView = "NativeAdsMediaView";
	public static final String NativeAdsIconView = "NativeAdsIconView";
	public static final String NativeAdsTitleLabel = "NativeAdsTitleLabel";
	public static final String NativeAdsDescriptionLabel = "NativeAdsDescriptionLabel";
	public static final String NativeAdsCallToActionButton = "NativeAdsCtaButton";
	public static final String NativeAdsAdChoicesView = "NativeAdsAdChoicesView";
	public static final String NativeAdsAdFlagView = "NativeAdsAdFlagView";
	public static final String NativeAdsIsPortrait = "NativeAdsIsPortrait";

	private LinearLayout container;
	private LinearLayout mediaView;
	private Bee7Button ctaBtn;
	private TextView adText;
	private TextView description;
	private LinearLayout adChoices;
	private LinearLayout titleLayout;
	
	private static final String TAG = GameWallUnitOfferBanner.class.toString();
	private Publisher publisher;

	public GameWallUnitOfferExternal(Context context, Publisher publisher, AppOffer appOffer,
                                     GameWallConfiguration.UnitType unitType, int currentUnitIndex, int offersInRow,
                                     int currentRowIndex) {
		// The log line below reads `this.appOffer`, so it depends on the superclass constructor
		// having stored the offer.
		super(context, appOffer, 0, null, null, null,
				unitType, AppOffersModel.VideoButtonPosition.LEFT, currentUnitIndex, offersInRow, currentRowIndex);
		Logger.debug(TAG, "instantiating GameWallUnitOfferExternal " + this.appOffer.getId());
		this.publisher = publisher;
		// Must run before the padding step and update, which both need the inflated views.
		init();
		// Only the first unit gets extra top padding. A dimension of 0 or less leaves the padding
		// unchanged.
		if (index == 0) {
			int topOffset = getResources().getDimensionPixelSize(R.dimen.bee7_video_top_offset);
			if (topOffset > 0) {
				View layout = findViewById(R.id.gameWallUnitExternal);
				layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop() + topOffset, layout.getPaddingRight(),
						layout.getPaddingBottom());
			}
		}
		update(appOffer);
	}

	private void init() {
		// First inflate the view to the Container
		inflate(getContext(), R.layout.gamewall_unit_offer_external, this);

		icon = (Bee7ImageView) findViewById(R.id.gamewallGamesListItemIcon);
		spinner = (ProgressBar) findViewById(R.id.gamewallGamesListItemSpinner);
		title = (TextView) findViewById(R.id.gamewallGamesListItemTitle);
		description = (TextView) findViewById(R.id.gamewallGamesListItemDescription);
		titleLayout = (LinearLayout) findViewById(R.id.gamewallGamesListItemTitleLayout);
		adText = (TextView) findViewById(R.id.gamewallGamesListItemAdText);
		ctaBtn = (Bee7Button) findViewById(R.id.external_offer_button);
		adChoices = (LinearLayout) findViewById(R.id.ad_choices_container);
		mediaView = (LinearLayout) findViewById(R.id.bee7_mediaContainer);
		container = (LinearLayout) findViewById(R.id.gameWallUnitExternalContainer);

		// A missing or bad font asset is only logged, and the views keep their default typeface.
		try {
			String fileName = getContext().getResources().getString(R.string.bee7_font_file);
			if (com.cybeto.sdk.common.util.Utils.hasText(fileName)) {
				Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fileName);
				title.setTypeface(font);
				description.setTypeface(font);
				ctaBtn.setTypeface(font);
			}
		} catch (Exception e) {
			Logger.debug(TAG, e, "Failed to load font");
		}

	}

	/**
	 * The superclass update runs first so `this.appOffer` holds the new offer before the fields
	 * below are read.
	 */
	@Override
	public void update(AppOffer appOffer) {
		Logger.debug(TAG, "update " + this.appOffer.getId());
		super.update(appOffer);
		description.setVisibility(View.VISIBLE);
		// A null description leaves the previous text in place, while the view is still made
		// visible.
		if (this.appOffer.getLocalizedDescription() != null) {
			description.setText(this.appOffer.getLocalizedDescription());
		}
		if (adText != null) {
			// The ad label is shown except when the zh-CN check is true. This method never hides
			// it again.
			if (!com.cybeto.sdk.common.util.Utils.isZhCn()) {
				adText.setVisibility(View.VISIBLE);
			}
		}
		if (ctaBtn != null) {
			// Casts the parameter rather than `this.appOffer`, so any offer passed here must
			// implement Bee7ExternalOffer or a ClassCastException is thrown.
			Bee7ExternalOffer externalOffer = (Bee7ExternalOffer) appOffer;
			if (externalOffer.getCtaText() != null) {
				ctaBtn.setText(externalOffer.getCtaText());
			}
		}

		// Returning true consumes every touch on the icon, so the icon's own click handling never
		// fires.
		icon.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	@Override
	public void update() {
		update(appOffer);
	}

	/**
	 * The argument is ignored; the single bound offer is returned.
	 */
	@Override
	public AppOffer getAppOffer(String adChoicesRegion) {
		return appOffer;
	}

	/**
	 * Only views that were found in the layout are added, so a renderer must handle missing keys.
	 * The capacity of 8 covers the eight possible entries.
	 */
	public Map<String, View> getAdViews() {
		Map<String, View> viewMap = new HashMap<String, View>(8);
		if (container != null) {
			viewMap.put(NativeAdsContainerView, container);
		}
		if (mediaView != null) {
			viewMap.put(NativeAdsMediaView, mediaView);
		}
		if (icon != null) {
			viewMap.put(NativeAdsIconView, icon);
		}
		if (title != null) {
			viewMap.put(NativeAdsTitleLabel, title);
		}
		if (description != null) {
			viewMap.put(NativeAdsDescriptionLabel, description);
		}
		if (ctaBtn != null) {
			viewMap.put(NativeAdsCallToActionButton, ctaBtn);
		}
		if (adChoices != null) {
			viewMap.put(NativeAdsAdChoicesView, adChoices);
		}
		if (adText != null) {
			viewMap.put(NativeAdsAdFlagView, adText);
		}
		return viewMap;
	}

	/**
	 * Always returns an empty, mutable map.
	 */
	public Map<String, Object> getParams() {
		Map<String, Object> paramsMap = new HashMap<String, Object>(1);
		return paramsMap;
	}

	/**
	 * Portrait: width 1080 gives height 1080/16*9 = 607. Landscape: height is half of
	 * displayHeight, so 1080 gives height 540 and width 960. On near-square screens (short/long
	 * side above 0.7, e.g. 1536/2048 = 0.75), width becomes displayWidth/2: 2048 gives 1024 by
	 * 576. The cast requires the parent to be a LinearLayout.
	 */
	public void setMediaViewSize(int displayWidth, int displayHeight) {
		if (mediaView != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mediaView.getLayoutParams();
			if (Utils.isPortrate(getContext())) {
				layoutParams.width = displayWidth;
				layoutParams.height = (int) (displayWidth / 16.f * 9.f);
			} else {
				layoutParams.height = displayHeight / 2;
				layoutParams.width = (int) (layoutParams.height * 16.f / 9.f);
				DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
				if (displayMetrics != null) {
					float ratio = (float) Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels)
							/ (float) Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
					if (ratio > 0.7f) {
						layoutParams.width = displayWidth / 2;
						layoutParams.height = (int) (layoutParams.width / 16.f * 9.f);
					}
				}
			}
			mediaView.setLayoutParams(layoutParams);
		}
	}

}
