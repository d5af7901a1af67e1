/*
 * Reads a config of the requested BaseConfig subtype from JSON stored under the "jsonResponse"
 * key. When a periodic-ads config is also available, it copies that config's ip, and the provider
 * list that matches the requested type, over the grid values. An IOException is logged and printed
 * rather than thrown. A null parse result is returned unchanged.
 */
package com.ixtenix.ads.configuration;

import android.content.Context;
import android.support.annotation.Nullable;

import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;

public class ConfigurationParser {

    private static final String TAG = ConfigurationParser.class.getSimpleName();

    private final Context mApplicationContext;
    private final O7AdsLogger mLogger;

    public ConfigurationParser(final Context context) {
        this.mApplicationContext = context;
        mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);
    }

    /**
     * Returns null when parsing yields null or throws before config is assigned; the generic bound
     * hands callers the concrete subtype without a cast.
     */
    @Nullable
    public <T extends BaseConfig> T getConfig(Class<T> clazz) {
        T config = null;
        try {
            config = Util.JSONToObjNoJsonProcessingException(mApplicationContext, "jsonResponse", clazz);

            // Looked up even when config is null, but its values are applied only when both
            // objects are non-null.
            PeriodicAdsConfig configPa = com.ixtenix.ads.utils.Util.usePeriodicAdsOverGridAds(mApplicationContext, PeriodicAdsConfig.class);
            if (config != null && configPa != null) {
                // Periodic-ads settings override the grid values. A null config is left as is and
                // returned null.
                config.ip = configPa.ip;
                // Compares class identity, so a subclass of BannerConfig, InterstitialConfig or
                // ClipConfig passed as clazz matches no branch and only ip is overridden.
                if (BannerConfig.class == clazz) {
                    ((BannerConfig) config).adProviderPriority = configPa.adProviderPriority;
                } else if (InterstitialConfig.class == clazz) {
                    ((InterstitialConfig) config).fullPageAdProviders = configPa.fullPageAdProviders;
                } else if (ClipConfig.class == clazz) {
                    ((ClipConfig) config).adRewardsProviders = configPa.adRewardsProviders;
                }
            }

        } catch (IOException e) {
            // If the throw comes after the parse, the parsed config is still returned, without the
            // remaining overrides.
            mLogger.error(TAG, "Error occurred whilst trying to get grid JSON.", e);
            e.printStackTrace();
        }
        return config;
    }

}
