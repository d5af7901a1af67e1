/*
 * Lists every ad event as a step id plus a group id, with one group per format. The format event
 * handlers turn an INTERSTITIAL_ constant into their own by swapping the name's prefix and looking
 * the result up with valueOf. So the banner, video, native and floater groups must keep each
 * interstitial step under the same suffix. For example, INTERSTITIAL_CLICKED under the VIDEO
 * handler becomes VIDEO_CLICKED, which is logged as "ad-clicked" in group "video".
 */
package com.ixtenix.ads.events.enums;

/**
 * The ad events: the event id and its group id, one group per ad format. The name is the format
 * and the step, e.g. BANNER_LOADED; the handlers of the formats that share the steps look the
 * type up by that name.
 */
public enum O7EventType {
    BANNER_REQUESTED("ad-request", "banner"),
    BANNER_LOADED("ad-loaded", "banner"),
    BANNER_LOAD_FAILED("ad-load-failed", "banner"),
    BANNER_SHOWN("ad-shown", "banner"),
    BANNER_SHOWN_ADS_SHOW("ads-show", "banner"),
    BANNER_SHOW_FAILED("ad-show-failed", "banner"),
    BANNER_FAILED("ad-failed", "banner"),
    BANNER_CLICKED("ad-clicked", "banner"),
    BANNER_CLOSED("ad-closed", "banner"),
    BANNER_WATERFALL_STARTED("waterfall-started", "banner"),
    BANNER_REQUEST_SKIPPED("ad-request-skipped", "banner"),
    /**
     * These are the names the format handlers start from. A step added here must also be added to
     * each of the BANNER_, VIDEO_, NATIVE_ and FLOATER_ groups, or valueOf throws
     * IllegalArgumentException when that step is logged through one of their handlers.
     */
    INTERSTITIAL_REQUESTED("ad-request", "interstitial"),
    INTERSTITIAL_LOADED("ad-loaded", "interstitial"),
    INTERSTITIAL_LOAD_FAILED("ad-load-failed", "interstitial"),
    INTERSTITIAL_SHOWN("ad-shown", "interstitial"),
    INTERSTITIAL_SHOWN_ADS_SHOW("ads-show", "interstitial"),
    INTERSTITIAL_SHOW_FAILED("ad-show-failed", "interstitial"),
    INTERSTITIAL_FAILED("ad-failed", "interstitial"),
    INTERSTITIAL_CLICKED("ad-clicked", "interstitial"),
    INTERSTITIAL_CLOSED("ad-closed", "interstitial"),
    INTERSTITIAL_WATERFALL_STARTED("waterfall-started", "interstitial"),
    INTERSTITIAL_REQUEST_SKIPPED("ad-request-skipped", "interstitial"),
    VIDEO_REQUESTED("ad-request", "video"),
    VIDEO_LOADED("ad-loaded", "video"),
    VIDEO_LOAD_FAILED("ad-load-failed", "video"),
    VIDEO_SHOWN("ad-shown", "video"),
    VIDEO_SHOWN_ADS_SHOW("ads-show", "video"),
    VIDEO_SHOW_FAILED("ad-show-failed", "video"),
    VIDEO_FAILED("ad-failed", "video"),
    VIDEO_CLICKED("ad-clicked", "video"),
    VIDEO_CLOSED("ad-closed", "video"),
    VIDEO_WATERFALL_STARTED("waterfall-started", "video"),
    VIDEO_REQUEST_SKIPPED("ad-request-skipped", "video"),
    NATIVE_REQUESTED("ad-request", "native-ad"),
    NATIVE_LOADED("ad-loaded", "native-ad"),
    NATIVE_LOAD_FAILED("ad-load-failed", "native-ad"),
    NATIVE_SHOWN("ad-shown", "native-ad"),
    NATIVE_SHOWN_ADS_SHOW("ads-show", "native-ad"),
    NATIVE_SHOW_FAILED("ad-show-failed", "native-ad"),
    NATIVE_FAILED("ad-failed", "native-ad"),
    NATIVE_CLICKED("ad-clicked", "native-ad"),
    NATIVE_CLOSED("ad-closed", "native-ad"),
    NATIVE_WATERFALL_STARTED("waterfall-started", "native-ad"),
    NATIVE_REQUEST_SKIPPED("ad-request-skipped", "native-ad"),
    FLOATER_REQUESTED("ad-request", "floater"),
    FLOATER_LOADED("ad-loaded", "floater"),
    FLOATER_LOAD_FAILED("ad-load-failed", "floater"),
    FLOATER_SHOWN("ad-shown", "floater"),
    FLOATER_SHOWN_ADS_SHOW("ads-show", "floater"),
    FLOATER_SHOW_FAILED("ad-show-failed", "floater"),
    FLOATER_FAILED("ad-failed", "floater"),
    FLOATER_CLICKED("ad-clicked", "floater"),
    FLOATER_CLOSED("ad-closed", "floater"),
    FLOATER_WATERFALL_STARTED("waterfall-started", "floater"),
    FLOATER_REQUEST_SKIPPED("ad-request-skipped", "floater"),
    /**
     * The inline banner's names don't follow the shared pattern (LOAD_FAIL, SHOW_ADS, no FAILED
     * step), and it has two steps of its own, so prefix swapping from the interstitial's names
     * cannot produce them.
     */
    INLINE_REQUESTED("ad-request", "inline-banner"),
    INLINE_LOADED("ad-loaded", "inline-banner"),
    INLINE_LOAD_FAIL("ad-load-failed", "inline-banner"),
    INLINE_SHOW_ADS("ad-shown", "inline-banner"),
    INLINE_SHOW_ADS_SHOW("ads-show", "inline-banner"),
    INLINE_SHOW_FAIL("ad-show-failed", "inline-banner"),
    INLINE_CLICKED("ad-clicked", "inline-banner"),
    INLINE_CLOSED("ad-closed", "inline-banner"),
    INLINE_WATERFALL_STARTED("waterfall-started", "inline-banner"),
    INLINE_REQUEST_SKIPPED("ad-request-skipped", "inline-banner"),
    INLINE_DISCARD("ad-discarded", "inline-banner"),
    INLINE_FETCH_STOPPED("fetch-stopped", "inline-banner");

    /**
     * The step id, which is the same across groups; for example, every format's LOADED step has
     * "ad-loaded".
     */
    private final String mID;
    /**
     * The group id is what tells the formats apart; native uses "native-ad" and inline uses
     * "inline-banner" rather than the constant's prefix.
     */
    private final String mGID;

    O7EventType(String id, String gid) {
        mID = id;
        mGID = gid;
    }

    public String getID() {
        return mID;
    }

    public String getGID() {
        return mGID;
    }
}
