/*
 * Wraps an offer supplied by the host app so the game wall can treat it like any other offer. The
 * constructor stores the id, icon, name, video flag, CTA text, body text and callback, and later
 * calls only read them back. Everything else is a fixed answer. The type is always EXTERNAL and
 * the state is always NOT_CONNECTED. Validity is always true, scores and counters are zero, and
 * URLs are null. Setters other than setIconLayout do nothing, so `iconLayout` is the only value
 * that can change after construction.
 */
package com.cybeto.gamewall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.cybeto.gamewall.interfaces.Bee7ExternalOffer;
import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;
import com.cybeto.sdk.publisher.appoffer.AppOfferV2;

import java.net.URL;

import org.json.JSONObject;

public class Bee7ExternalOfferImpl implements Bee7ExternalOffer {

	private String id;
	private Drawable icon;
	private String name;
	private boolean videoOffer;
	private OfferCallback offerCallback;
	private String ctaText;
	private String adBodyText;
	private View iconLayout;

	/**
	 * Values are stored as passed, with no null checks. `iconLayout` stays null until
	 * setIconLayout is called.
	 */
	public Bee7ExternalOfferImpl(String id, Drawable icon, String offerName, boolean showVideo, String ctaButtonText,
			String adBody, OfferCallback callback) {
		this.id = id;
		this.icon = icon;
		this.name = offerName;
		this.videoOffer = showVideo;
		this.offerCallback = callback;
		this.ctaText = ctaButtonText;
		this.adBodyText = adBody;
	}

	/**
	 * Delegates with an empty ad body, so getLocalizedDescription and getAdBody return an empty
	 * string rather than null for offers built this way.
	 */
	@Deprecated
	public static Bee7ExternalOffer create(String id, Drawable icon, String offerName, boolean showVideo, 
			String ctaButtonText, OfferCallback callback) {
		return new Bee7ExternalOfferImpl(id, icon, offerName, showVideo, ctaButtonText, "", callback);
	}
	
	public static Bee7ExternalOffer create(String id, Drawable icon, String offerName, boolean showVideo, 
			String ctaButtonText, String adBody, OfferCallback callback) {
		return new Bee7ExternalOfferImpl(id, icon, offerName, showVideo, ctaButtonText, adBody, callback);
	}
	
	@Override
	public Drawable getIcon() {
		return icon;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * The single `name` serves as plain, localized and short name alike.
	 */
	@Override
	public String getLocalizedName() {
		return name;
	}

	@Override
	public String getLocalizedDescription() {
		return adBodyText;
	}

	@Override
	public String getLocalizedShortName() {
		return name;
	}

	@Override
	public FrequencyCappingConfiguration.OfferType getOfferType() {
		return FrequencyCappingConfiguration.OfferType.EXTERNAL;
	}

	/**
	 * Fixed state. update(State) below returns false and does not change it.
	 */
	@Override
	public AppOffer.State getState() {
		return AppOffer.State.NOT_CONNECTED;
	}

	/**
	 * Returns null rather than a JSON representation of the offer.
	 */
	@Override
	public JSONObject toJson() {
		return null;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	/**
	 * Ignores the requested state and reports that nothing changed.
	 */
	@Override
	public boolean update(AppOffer.State state) {
		return false;
	}

	@Override
	public boolean isShowGameWallTitle() {
		return false;
	}

	@Override
	public boolean getTestMode() {
		return false;
	}

	@Override
	public boolean isShowAdLabel() {
		return false;
	}

	@Override
	public boolean showVideoButton() {
		return videoOffer;
	}

	@Override
	public boolean showUserRatings() {
		return false;
	}

	@Override
	public String getCreativeUrl() {
		return null;
	}

	@Override
	public URL getIconUrl(AppOffer.IconUrlSize iconSize) {
		return null;
	}

	@Override
	public boolean isInnerApp() {
		return false;
	}

	/**
	 * The timestamp is ignored, so the offer never expires by this check.
	 */
	@Override
	public boolean isValid(long timestamp) {
		return true;
	}

	/**
	 * Score, rating and probability values are all zero, giving this offer no ranking weight of
	 * its own.
	 */
	@Override
	public double getScore() {
		return 0;
	}

	@Override
	public double getUserRating() {
		return 0;
	}

	@Override
	public double getImpProb() {
		return 0;
	}

	@Override
	public double getFreqCapProbImpForIdx(int idx) {
		return 0;
	}

	@Override
	public int getVideoReward() {
		return 0;
	}

	/**
	 * No-op; isInnerApp reports false for this offer.
	 */
	@Override
	public void startInnerApp() {

	}

	/**
	 * Returns the same drawable as getIcon.
	 */
	@Override
	public Drawable getIconDrawable() {
		return icon;
	}

	@Override
	public String getVideoUrl() {
		return null;
	}

	/**
	 * Does nothing and never invokes the listener, so a caller waiting on it gets no callback.
	 */
	@Override
	public void getDefaultIconBitmap(Context context, AppOffer.IconUrlSize iconSize, AppOfferDefaultIconListener listener) {

	}

	/**
	 * Priority setters are no-ops and the getters always return 0.
	 */
	@Override
	public void setPriority(int priority) {

	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public void setOrPriority(int orPriority) {

	}

	@Override
	public int getOrPriority() {
		return 0;
	}

	/**
	 * Last-played tracking is not recorded; the getter returns 0 whatever context is given.
	 */
	@Override
	public  void updateLastPlayedTimestamp(Context context) {

	}

	@Override
	public long getLastPlayedTimestamp(Context context){
		return 0;
	}

	@Override
	public double getAdjScore() {
		return 0;
	}

	@Override
	public long getCampaignId() {
		return 0;
	}

	@Override
	public int getImpCnt() {
		return 0;
	}

	@Override
	public AppOfferV2.FlagType getFlag() {
		return null;
	}

	@Override
	public AppOfferV2.IconEffectType getIconEffect() {
		return null;
	}

	@Override
	public Bee7ExternalOffer.OfferCallback getOfferCallback() {
		return offerCallback;
	}

	@Override
	public String getCtaText() {
		return ctaText;
	}

	@Override
	public String getAdBody() {
		return adBodyText;
	}

	/**
	 * Null until setIconLayout stores a view.
	 */
	@Override
	public View getIconLayout() {
		return iconLayout;
	}

	@Override
	public void setIconLayout(View iconLayout) {
		this.iconLayout = iconLayout;
	}

}
