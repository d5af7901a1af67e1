/*
 * Wraps one PublisherConfiguration.Advertiser and answers most queries by reading its JSON, with a
 * default for each absent key. Localized texts come from asset maps keyed by the device language
 * and fall back to the configuration's plain values. Priority and the adjusted score are copied at
 * construction and then held locally, so setPriority and updateScore change them without touching
 * the configuration. The icon drawable stays empty until getDefaultIconBitmap receives a non-null
 * bitmap.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cybeto.sdk.common.assets.AssetsManager;
import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;
import com.cybeto.sdk.publisher.PublisherConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * An advertiser's offer as the publisher configuration describes it ("videoUrl", "creativeUrl",
 * "videoReward", "score" and "freqCapProbImp", the score factor by impressions already made).
 */
public class AppOfferImpl implements AppOffer {

    private final PublisherConfiguration.Advertiser configuration;
    /**
     * No method here changes the state, so every instance reports NOT_CONNECTED.
     */
    private State state = State.NOT_CONNECTED;
    private int priority;
    /**
     * Starts equal to the raw score, so it matches a cap factor of 1 until updateScore runs.
     */
    private double adjScore;
    /**
     * Stays 0 until updateScore records a count.
     */
    private int impCnt;
    private Drawable icon;

    public AppOfferImpl(PublisherConfiguration.Advertiser configuration) {
        this.configuration = configuration;
        this.priority = configuration.getPriority();
        this.adjScore = getScore();
    }

    public PublisherConfiguration.Advertiser getConfiguration() {
        return configuration;
    }

    /**
     * The score adjusted by the cap factor for the impressions already made.
     */
    public void updateScore(int impCnt, double factor) {
        this.impCnt = impCnt;
        // For example, a score of 0.8 with a factor of 0.5 gives an adjusted score of 0.4.
        this.adjScore = getScore() * factor;
    }

    /**
     * The key is the bare language code, such as "de", so region variants share one entry; a
     * missing key falls back.
     */
    private static String localized(Map<String, String> l10n, String fallback) {
        String value = l10n.get(Locale.getDefault().getLanguage());
        return value != null ? value : fallback;
    }

    public String getId() {
        return configuration.getId();
    }

    public long getCampaignId() {
        return configuration.getCampaignId();
    }

    public String getLocalizedName() {
        return localized(configuration.getAssets().getL10nNames(), configuration.getName());
    }

    public String getLocalizedDescription() {
        return localized(configuration.getAssets().getL10nDescriptions(), configuration.getDescription());
    }

    public String getLocalizedShortName() {
        return localized(configuration.getAssets().getL10nShortNames(), configuration.getShortName());
    }

    public URL getIconUrl(IconUrlSize size) {
        // A size without an entry in the map yields null.
        return configuration.getAssets().getSizeIconUrls().get(size.toString().toLowerCase());
    }

    /**
     * Loads the icon from its URL; once loaded, it is also the offer's icon drawable.
     */
    public void getDefaultIconBitmap(final Context context, IconUrlSize size, final AppOfferDefaultIconListener listener) {
        AssetsManager.getInstance().loadBitmap(context, getIconUrl(size), new AppOfferDefaultIconListener() {
            public void onDefaultIcon(Bitmap bitmap) {
                // A null bitmap keeps any earlier icon, but the listener is still called with
                // null.
                if (bitmap != null) {
                    icon = new BitmapDrawable(context.getResources(), bitmap);
                }
                listener.onDefaultIcon(bitmap);
            }
        });
    }

    public boolean isInnerApp() {
        return false;
    }

    public boolean isShowGameWallTitle() {
        return true;
    }

    public void startInnerApp() {
    }

    public boolean getTestMode() {
        return configuration.getJson().optBoolean("testMode", false);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public FrequencyCappingConfiguration.OfferType getOfferType() {
        return FrequencyCappingConfiguration.OfferType.REGULAR;
    }

    public State getState() {
        return state;
    }

    public boolean showVideoButton() {
        // optString with a null fallback gives null when "videoUrl" is absent, which hides the
        // button.
        return getVideoUrl() != null;
    }

    public String getVideoUrl() {
        return configuration.getJson().optString("videoUrl", null);
    }

    public String getCreativeUrl() {
        return configuration.getJson().optString("creativeUrl", null);
    }

    public int getVideoReward() {
        return configuration.getJson().optInt("videoReward", 0);
    }

    public JSONObject toJson() {
        return configuration.getJson();
    }

    public double getAdjScore() {
        return adjScore;
    }

    public double getScore() {
        // The default of 1.0 lets an offer without a score still rank and be scaled by
        // updateScore.
        return configuration.getJson().optDouble("score", 1.0);
    }

    public double getUserRating() {
        return configuration.getJson().optDouble("userRating", 0);
    }

    public boolean showUserRatings() {
        // A rating of 0, which is also the default when none is set, hides the ratings.
        return getUserRating() > 0;
    }

    public double getImpProb() {
        return configuration.getJson().optDouble("impProb", 1.0);
    }

    public int getImpCnt() {
        return impCnt;
    }

    /**
     * The factor for the index-th impression; past the list's end its last entry, none gives 1.
     */
    public double getFreqCapProbImpForIdx(int index) {
        JSONArray factors = configuration.getJson().optJSONArray("freqCapProbImp");
        if (factors == null || factors.length() == 0) {
            return 1;
        }
        // With factors [1, 0.5, 0.2], index 0 gives 1 and index 5 clamps to 2, giving 0.2. A
        // negative index or a non-numeric entry falls back to 1.
        return factors.optDouble(Math.min(index, factors.length() - 1), 1);
    }

    public Drawable getIconDrawable() {
        return icon;
    }

    public void updateLastPlayedTimestamp(Context context) {
    }

    public long getLastPlayedTimestamp(Context context) {
        return 0;
    }
}
