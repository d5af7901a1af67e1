/*
 * Holds the game wall unit's settings, parsed once in the constructor from its JSON object, plus
 * enums naming unit and layout kinds. Every key is optional and falls back to a default, so even
 * an empty object yields a configuration.
 */
package com.cybeto.sdk.publisher;

import org.json.JSONObject;

/**
 * The game wall ad unit's configuration, and the kinds of units and layouts its offers show in.
 */
public class GameWallConfiguration {

    public enum UnitType {
        OFFER_BANNER, OFFER_VIDEO, OFFER_EXTERNAL
    }

    public enum LayoutType {
        PORTRAIT, LANDSCAPE_LEFT, LANDSCAPE_RIGHT
    }

    private final long redirectingTimeout;
    private final boolean tutorialEnabledRedirecting;
    private final VideoPrequalGlobalConfig videoPrequalGlobalConfig;

    public GameWallConfiguration(JSONObject object) {
        this.redirectingTimeout = object.optLong("redirectingTimeout", 0);
        this.tutorialEnabledRedirecting = object.optBoolean("tutorialEnabledRedirecting", false);
        // optJSONObject gives null for a missing or non-object value, and the nested constructor
        // accepts null since it reads nothing.
        this.videoPrequalGlobalConfig = new VideoPrequalGlobalConfig(object.optJSONObject("videoPrequal"));
    }

    public long getRedirectingTimeout() {
        return redirectingTimeout;
    }

    public boolean isTutorialEnabledRedirecting() {
        return tutorialEnabledRedirecting;
    }

    public VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        return videoPrequalGlobalConfig;
    }

    /**
     * Settings the video players share.
     */
    public static class VideoPrequalGlobalConfig {

        public VideoPrequalGlobalConfig(JSONObject object) {
        }
    }
}
