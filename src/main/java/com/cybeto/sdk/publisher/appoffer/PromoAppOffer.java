/*
 * Adapts promo configuration entries to the AppOfferV2 interface, always reporting the CROSS_PROMO
 * offer type. Three constructors fill the fields from one of three sources: an OfferConfiguration
 * (an offer with video, creative, click and impression URLs and a reward), an AppConfiguration (an
 * app with a currency URL and an auto-connect flag), or just an ID and a name. When no icon or
 * currency URL is given, PromoHelper derives one from the app ID. Most scoring, rating and display
 * methods return fixed defaults. The only state that changes after construction is priority,
 * orPriority, the connection state and the ad-label flag.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;
import com.cybeto.sdk.publisher.PromoConfiguration;
import com.cybeto.sdk.publisher.PromoHelper;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Represents an offer from the promo configuration.
 */
public class PromoAppOffer implements AppOfferV2 {

    private String appId;
    private String iconUrl;
    private String videoUrl;
    private String name;
    private String creativeUrl;
    private int reward;
    private String actionUrl;
    private String clickUrl;
    private String impressionUrl;
    private String currencyUrl;
    /**
     * Only the offer constructor sets this, to NOT_CONNECTED. The other constructors leave it null
     * until update is called.
     */
    private AppOffer.State state;
    /**
     * priority and orPriority start equal in the offer constructor, and each has its own setter
     * afterwards.
     */
    private int priority;
    private int orPriority;
    private boolean autoConnect;
    private boolean showVideoButton;
    private String signature;
    private long campaignId;
    /**
     * Kept apart from impressionUrl: this value is passed into the offer constructor, while
     * impressionUrl comes from the offer configuration.
     */
    private String impressionsUrl;
    /**
     * No constructor sets this, so it stays false until setShowAdLabel is called.
     */
    private boolean showAdLabel;

    /**
     * Offer variant: the reward and tracking URLs come from offerCfg. The video button is shown
     * only when the video URL has text, and currencyUrl and autoConnect are fixed to null and
     * false.
     */
    public PromoAppOffer(PromoConfiguration.OfferConfiguration offerCfg, int priority, String impressionsUrl) {
        this.appId = offerCfg.getAppId();
        this.campaignId = offerCfg.getOfferId();
        this.name = offerCfg.getName();
        this.iconUrl = offerCfg.getIconUrl();
        if (!Utils.hasText(this.iconUrl)) {
            this.iconUrl = PromoHelper.getIconUrl(this.appId);
        }
        this.videoUrl = offerCfg.getVideoUrl();
        this.creativeUrl = offerCfg.getCreativeUrl();
        this.actionUrl = offerCfg.getActionUrl();
        this.clickUrl = offerCfg.getClickUrl();
        this.impressionUrl = offerCfg.getImpressionUrl();
        this.reward = offerCfg.getReward();
        this.currencyUrl = null;
        this.autoConnect = false;
        this.priority = priority;
        this.orPriority = priority;
        this.state = AppOffer.State.NOT_CONNECTED;
        this.showVideoButton = Utils.hasText(this.videoUrl);
        this.signature = offerCfg.getSignature();
        this.impressionsUrl = impressionsUrl;
    }

    /**
     * App variant: it has no campaign, video, tracking URLs or reward. The signature is the empty
     * string, and orPriority stays 0 because only priority is assigned.
     */
    public PromoAppOffer(PromoConfiguration.AppConfiguration appCfg, int priority) {
        this.appId = appCfg.getAppId();
        this.campaignId = 0;
        this.name = appCfg.getName();
        this.iconUrl = appCfg.getIconUrl();
        if (!Utils.hasText(this.iconUrl)) {
            this.iconUrl = PromoHelper.getIconUrl(this.appId);
        }
        this.videoUrl = null;
        this.creativeUrl = null;
        this.actionUrl = null;
        this.clickUrl = null;
        this.impressionUrl = null;
        this.reward = 0;
        this.currencyUrl = appCfg.getCurrencyUrl();
        if (!Utils.hasText(this.currencyUrl)) {
            this.currencyUrl = PromoHelper.getVcIconUrl(this.appId);
        }
        this.autoConnect = appCfg.isAutoConnect();
        this.priority = priority;
        this.showVideoButton = false;
        this.signature = "";
    }

    /**
     * Minimal variant: the icon and currency URLs always come from PromoHelper. The signature,
     * impressionsUrl and state stay null, and orPriority stays 0.
     */
    public PromoAppOffer(String appId, String name, int priority) {
        this.appId = appId;
        this.campaignId = 0;
        this.name = name;
        this.iconUrl = PromoHelper.getIconUrl(this.appId);
        this.videoUrl = null;
        this.creativeUrl = null;
        this.actionUrl = null;
        this.clickUrl = null;
        this.impressionUrl = null;
        this.reward = 0;
        this.currencyUrl = PromoHelper.getVcIconUrl(this.appId);
        this.autoConnect = false;
        this.priority = priority;
        this.showVideoButton = false;
    }

    @Override
    public String getId() {
        return appId;
    }

    @Override
    public long getCampaignId() {
        return campaignId;
    }

    @Override
    public String getLocalizedName() {
        return name;
    }

    @Override
    public String getLocalizedDescription() {
        return null;
    }

    @Override
    public String getLocalizedShortName() {
        return name;
    }

    /**
     * The size argument is ignored, so the same URL is returned for every size. The result is null
     * when the stored string is empty or malformed, and the parse failure is only logged.
     */
    @Override
    public URL getIconUrl(IconUrlSize size) {
        URL result = null;
        if (Utils.hasText(iconUrl)) {
            try {
                result = new URL(iconUrl);
            } catch (MalformedURLException me) {
                Logger.debug("PromoAppOffer", me, "Failed to parse icon url");
            }
        }
        return result;
    }

    @Override
    public void getDefaultIconBitmap(Context context, IconUrlSize size, AppOfferDefaultIconListener listener) {

    }

    @Override
    public boolean isInnerApp() {
        return false;
    }

    @Override
    public boolean isShowGameWallTitle() {
        return false;
    }

    @Override
    public void startInnerApp() {

    }

    @Override
    public boolean getTestMode() {
        return false;
    }

    @Override
    public boolean isValid(long currTimestamp) {
        return true; // always true
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public FrequencyCappingConfiguration.OfferType getOfferType() {
        return FrequencyCappingConfiguration.OfferType.CROSS_PROMO;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public AppOfferV2.FlagType getFlag() {
        return null;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean showVideoButton() {
        return showVideoButton;
    }

    @Override
    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public String getCreativeUrl() {
        return creativeUrl;
    }

    @Override
    public int getVideoReward() {
        return reward;
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * Returns true only when the state actually changes. Setting the same state again returns
     * false and leaves the offer as it was.
     */
    @Override
    public boolean update(State state) {
        if (this.state != state) {
            this.state = state;
            return true;
        }
        return false;
    }

    @Override
    public double getAdjScore() {
        return 0;
    }

    @Override
    public double getScore() {
        return 0;
    }

    @Override
    public double getUserRating() {
        return 0;
    }

    @Override
    public boolean showUserRatings() {
        return false;
    }

    @Override
    public AppOfferV2.IconEffectType getIconEffect() {
        return null;
    }

    @Override
    public double getImpProb() {
        return 0;
    }

    @Override
    public int getImpCnt() {
        return 0;
    }

    @Override
    public double getFreqCapProbImpForIdx(int index) {
        return 0;
    }

    @Override
    public int getOrPriority() {
        return orPriority;
    }

    @Override
    public void setOrPriority(int priority) {
        this.orPriority = priority;
    }

    @Override
    public Drawable getIconDrawable() {
        return null;
    }

    @Override
    public void updateLastPlayedTimestamp(Context context) {

    }

    @Override
    public long getLastPlayedTimestamp(Context context) {
        return 0;
    }

    /**
     * actionUrl, clickUrl and impressionUrl are null for offers built by the app or minimal
     * constructors.
     */
    public String getActionUrl() { return actionUrl; }

    public String getClickUrl() { return clickUrl; }

    public String getImpressionUrl() { return impressionUrl; }

    /**
     * Set by the app and minimal constructors. The offer constructor sets it to null.
     */
    public String getCurrencyUrl() { return currencyUrl; }

    public boolean isAutoConnect() { return autoConnect; }

    public String getSignature() { return signature; }

    public String getImpressionsUrl() { return impressionsUrl; }

    @Override
    public boolean isShowAdLabel() { return showAdLabel; }

    public void setShowAdLabel(boolean showAdLabel) { this.showAdLabel = showAdLabel; }
}
