/*
 * Carries the points and virtual-currency amount of one reward, with its app id, campaign id and
 * optional icon URLs keyed by lowercase size name. Points and amount stay mutable, so
 * addRewardAmount can fold further rewards into one and the amount can be set after the reward is
 * built. The app id, campaign id and icon map are fixed at construction.
 */
package com.cybeto.sdk.common;

import java.net.URL;
import java.util.Map;

/**
 * Points earned in an advertiser's app (or by watching a video) and their value in the game's
 * virtual currency.
 */
public class Reward implements NonObfuscatable {

    public enum IconUrlSize {
        SMALL, LARGE
    }

    private int bee7Points;
    private int virtualCurrencyAmount;
    private final String appId;
    private final Map<String, URL> sizeIconUrls;
    private final long campaignId;
    /**
     * No constructor sets hidden or filterByMax, so both read false until their setters are
     * called.
     */
    private boolean hidden;
    private boolean filterByMax;
    private String cachedIconUrl;

    public Reward(int bee7Points, String appId, long campaignId) {
        // For example, new Reward(50, "app", 7) has 50 points, amount 0 and a null icon map, so
        // getIconUrl gives null for both sizes.
        this(bee7Points, 0, appId, null, null, null, null, null, null, null, false, campaignId);
    }

    public Reward(int bee7Points, int virtualCurrencyAmount, String appId, String origin,
                  Map<String, String> originL10n, String shortOrigin, Map<String, String> shortOriginL10n,
                  String description, Map<String, String> descriptionL10n, Map<String, URL> sizeIconUrls,
                  boolean capped, long campaignId) {
        this.bee7Points = bee7Points;
        this.virtualCurrencyAmount = virtualCurrencyAmount;
        this.appId = appId;
        this.sizeIconUrls = sizeIconUrls;
        this.campaignId = campaignId;
    }

    public int getBee7Points() {
        return bee7Points;
    }

    public int getVirtualCurrencyAmount() {
        return virtualCurrencyAmount;
    }

    public void setVirtualCurrencyAmount(int virtualCurrencyAmount) {
        this.virtualCurrencyAmount = virtualCurrencyAmount;
    }

    public String getAppId() {
        return appId;
    }

    public long getCampaignId() {
        return campaignId;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isFilterByMax() {
        return filterByMax;
    }

    /**
     * Adds another reward's points and amount to this one (rewards summed per app).
     */
    public void addRewardAmount(int bee7Points, int virtualCurrencyAmount) {
        // Both sums use int addition, which wraps on overflow; 30 points plus 20 gives 50.
        this.bee7Points += bee7Points;
        this.virtualCurrencyAmount += virtualCurrencyAmount;
    }

    public void setFilterByMax(boolean filterByMax) {
        this.filterByMax = filterByMax;
    }

    /**
     * The icon URL of the size ("small" or "large" in the advertiser's assets), or null.
     */
    public URL getIconUrl(IconUrlSize size) {
        // The enum name is lowercased to form the key, so LARGE looks up "large"; a map without
        // that key also gives null.
        return sizeIconUrls != null ? sizeIconUrls.get(size.toString().toLowerCase()) : null;
    }

    public void setCachedIconUrl(String cachedIconUrl) {
        this.cachedIconUrl = cachedIconUrl;
    }

    @Override
    public String toString() {
        return "Reward[" + appId + ", points=" + bee7Points + ", amount=" + virtualCurrencyAmount + "]";
    }
}
