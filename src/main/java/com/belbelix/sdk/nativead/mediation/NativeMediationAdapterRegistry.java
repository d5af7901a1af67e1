/*
 * Registers the native-ad mediation configurations and builds native adapters from them by name. A
 * static initializer tries to create a MediationConfig for each class name in NAMES, keeps those
 * that succeed in CONFIGS and also adds them to the shared MediationAdapterRegistry.
 * getAvailableAdapters reports the names of kept configs that say they are available. build looks
 * a config up by name, creates the native adapter builder class that config names, and delegates
 * construction to it.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapterRegistry;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.nativead.NativeAdConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NativeMediationAdapterRegistry {

    public static final int ADMOB_APP_INSTALL_NATIVE_UNIQUE_ID = 1;
    public static final int ADMOB_CONTENT_NATIVE_UNIQUE_ID = 2;
    public static final int BELBELIX_NATIVE_UNIQUE_ID = 3;
    public static final int APPLOVIN_NATIVE_UNIQUE_ID = 4;
    public static final int BAIDU_NATIVE_UNIQUE_ID = 5;
    public static final int FACEBOOK_NATIVE_UNIQUE_ID = 6;
    public static final int MOPUB_NATIVE_UNIQUE_ID = 7;
    public static final int INLOCO_NATIVE_UNIQUE_ID = 8;
    public static final int NATIVE_EXPRESS_NATIVE_UNIQUE_ID = 9;
    /**
     * Equals the highest unique id, 9; CONFIGS is sized as this minus one, which is 8, the number
     * of class names in NAMES.
     */
    public static final int NATIVE_ADAPTERS_NUMBER = NATIVE_EXPRESS_NATIVE_UNIQUE_ID;

    @NonNull
    private static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList(
            "com.belbelix.sdk.mediation.admob.AdMobMediation",
            "com.belbelix.sdk.mediation.applovin.ApplovinMediation",
            "com.belbelix.sdk.mediation.baidu.BaiduMediation",
            "com.belbelix.sdk.mediation.admob.DoubleClickAdxMediation",
            "com.belbelix.sdk.mediation.facebook.FacebookMediation",
            "com.belbelix.sdk.mediation.inlocomedia.InLocoMediaMediation",
            "com.belbelix.sdk.mediation.mopub.MopubMediation",
            "com.belbelix.sdk.mediation.admob.NativeExpressMediation"));

    @NonNull
    private static final Set<MediationConfig> CONFIGS = new HashSet<>(NATIVE_ADAPTERS_NUMBER - 1);

    static {
        // An exception while creating one config skips only that name, so the remaining names are
        // still tried and CONFIGS and the shared registry hold only the configs that could be
        // created.
        for (String clazzName : NAMES) {
            MediationConfig config;
            try {
                config = MediationAdapterRegistry.create(clazzName, MediationConfig.class);
            } catch (Exception ignored) {
                continue;
            }
            CONFIGS.add(config);
            MediationAdapterRegistry.add(config);
        }
    }

    private NativeMediationAdapterRegistry() {
    }

    @NonNull
    public static Set<String> getAvailableAdapters() {
        Set<String> availableAdapters = new HashSet<>(CONFIGS.size());
        for (MediationConfig adapterConfig : CONFIGS) {
            // Availability is asked again on each call and a new unmodifiable set is built each
            // time, so the result reflects the state at that call.
            if (adapterConfig != null && adapterConfig.available()) {
                availableAdapters.add(adapterConfig.name());
            }
        }
        return Collections.unmodifiableSet(availableAdapters);
    }

    @NonNull
    @UiThread
    public static NativeMediationAdapter build(@NonNull String adapterName, @NonNull Context context, @NonNull AdRequestData data, boolean testModeEnabled, @NonNull NativeMediationListener listener, @NonNull MediationLogger logger, @Nullable NativeAdConfig nativeAdConfig) throws InvalidConfigurationException {
        // The name must match one registered from NAMES; when the lookup finds nothing, the
        // adapter is reported as not supported.
        MediationConfig config = MediationAdapterRegistry.get(adapterName);
        String builderClazzName = config == null ? null : config.getNativeAdapterBuilder();
        // Three cases are rejected with the same message: no registered config, a config that
        // reports itself unavailable, or one with no native builder class name.
        if (config == null || !config.available() || TextUtils.isEmpty(builderClazzName)) {
            throw new InvalidConfigurationException("[NativeAd] not supported on [" + adapterName + "]");
        }
        NativeMediationAdapterBuilder builder;
        try {
            // A failure to create the builder gets the same message as the cases above, so callers
            // cannot tell these setup failures apart.
            builder = MediationAdapterRegistry.create(builderClazzName, NativeMediationAdapterBuilder.class);
        } catch (Exception e) {
            throw new InvalidConfigurationException("[NativeAd] not supported on [" + adapterName + "]");
        }
        // The resolved config and the caller's arguments go straight to the builder; whatever
        // builder.build throws reaches the caller directly.
        return builder.build(context, adapterName, config, data, testModeEnabled, listener, logger, nativeAdConfig);
    }
}
