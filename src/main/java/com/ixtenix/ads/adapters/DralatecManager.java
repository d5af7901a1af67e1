/*
 * Turns the Dralatec tracking SDK on or off to match the banner configuration. A non-empty
 * tracking app id in the config enables it once, and an empty or missing id shuts it down if it
 * was on. The static isEnabled flag keeps this state across calls, so repeated calls with the same
 * config do nothing. Test mode is passed to the SDK only when both the adsInTestMode and debugMode
 * preferences are checked.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.text.TextUtils;

import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.funnetworks.util.Util;
import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecTraceback;

public class DralatecManager {

    private static O7AdsLogger log = O7AdsLoggerFactory.getO7AdsLogger(DralatecManager.class.getName());

    /**
     * Tracks whether this class has initialized the SDK. It is set true right before
     * initialization and false after shutdown, so each change of id causes at most one init or one
     * shutdown.
     */
    private static boolean isEnabled = false;

    public static void initDralatecIfSetInGrid(final Activity activity, final BannerConfig bannerConfig) {

        // True only when both preferences are checked; if either one is unchecked, the result is
        // false.
        final boolean testMode = AdsPreferenceUtil.isAdsPreferenceChecked(activity, "adsInTestMode")
                && AdsPreferenceUtil.isAdsPreferenceChecked(activity, "debugMode");

        final Runnable initDralatecRunnable = new Runnable() {
            @Override
            public void run() {
                // With no grid kept yet there is no config (the parser answers null): no tracking.
                final String dralatecTrackingAppId = bannerConfig == null ? null : bannerConfig.ad.dralatecTrackingAppId;

                log.debug("Dralatec tracking value = "+dralatecTrackingAppId + "  testMode = "+testMode);

                // TextUtils.isEmpty treats null and "" alike, so a missing config and a blank id
                // both take the disable branch.
                if (!TextUtils.isEmpty(dralatecTrackingAppId)) {
                    // turn it on only if it wasn't already on
                    if (!isEnabled) {
                        log.debug("Dralatec tracking enabled.");

                        isEnabled = true;
                        // The device id from Util is passed to initialization together with the
                        // tracking app id and the test-mode flag.
                        String udid = Util.getUDID(activity.getApplicationContext());

                        DralatecTraceback.getInstance().setUserConsent(false);
                        
                        DralatecTraceback.getInstance().initializeWithoutGAIDCollection(activity, dralatecTrackingAppId, udid, testMode);

                        // The listener only logs display and close events, with the network name
                        // and the ad type's value and name; it changes no state.
                        DralatecTraceback.getInstance().setAdListener(new AdListener() {
                            @Override
                            public void adDisplayed(String adNetwork, Advertising.AdType type) {
                                log.debug("adDisplayed adNetwork = " + adNetwork + " [type = " + type.getValue() + ", name = " + type.name() + "]");
                            }

                            @Override
                            public void adClosed(String adNetwork, Advertising.AdType type) {
                                log.debug("adClosed adNetwork = " + adNetwork + " [type = " + type.getValue() + ", name = " + type.name() + "]");
                            }
                        });
                    }

                } else {
                    // turn it off if it was on
                    if (isEnabled) {
                        log.debug("Dralatec tracking disabled.");

                        DralatecTraceback.getInstance().shutdown();

                        isEnabled = false;
                    }

                }
            }
        };

        new Thread(initDralatecRunnable).run();

    }
}
