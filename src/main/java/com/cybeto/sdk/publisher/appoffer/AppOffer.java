/*
 * Describes an advertiser's offer for display and ranking: localized texts, icon URLs by size,
 * video and creative URLs, ratings, raw and adjusted scores, and per-impression frequency-cap
 * factors. It also has a mutable priority and an icon bitmap load that reports through a listener.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;

import org.json.JSONObject;

import java.net.URL;

/**
 * An advertiser's app offered to the user: on the game wall or in the video ad unit.
 */
public interface AppOffer extends NonObfuscatable {

    enum State {
        CONNECTED, NOT_CONNECTED, PENDING_INSTALL
    }

    /**
     * AppOfferImpl lowercases the constant name to build its lookup key, so the icon URL map is
     * keyed by "small" and "large".
     */
    enum IconUrlSize {
        SMALL, LARGE
    }

    String getId();

    long getCampaignId();

    String getLocalizedName();

    String getLocalizedDescription();

    String getLocalizedShortName();

    URL getIconUrl(IconUrlSize size);

    /**
     * The bitmap comes through the listener, not a return value, so it may arrive after this call
     * has returned.
     */
    void getDefaultIconBitmap(Context context, IconUrlSize size, AppOfferDefaultIconListener listener);

    boolean isInnerApp();

    boolean isShowGameWallTitle();

    void startInnerApp();

    boolean getTestMode();

    int getPriority();

    void setPriority(int priority);

    FrequencyCappingConfiguration.OfferType getOfferType();

    State getState();

    boolean showVideoButton();

    String getVideoUrl();

    String getCreativeUrl();

    int getVideoReward();

    JSONObject toJson();

    double getAdjScore();

    double getScore();

    double getUserRating();

    boolean showUserRatings();

    double getImpProb();

    int getImpCnt();

    /**
     * The index counts impressions already made; AppOfferImpl clamps it to the last entry of its
     * factor list.
     */
    double getFreqCapProbImpForIdx(int index);

    Drawable getIconDrawable();

    void updateLastPlayedTimestamp(Context context);

    long getLastPlayedTimestamp(Context context);
}
