package com.ixtenix.o7sdksample;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.interfaces.O7Ad;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;

import java.util.Collections;

/**
 * The ads debug menu that the game opens with ADC.showAdsDebugMenu(): the test and debug mode
 * switches, the S2S switches and a provider picker per ad format. What is picked is handed to
 * the ads when the menu is left.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity {

    private static final String CATEGORY = "settings_category";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);
        PreferenceCategory category = new PreferenceCategory(this);
        // The helpers below are handed CATEGORY, so this key is how they reach this category.
        category.setKey(CATEGORY);
        category.setTitle("Ads");
        screen.addPreference(category);
        // The keys are AdsPreferenceUtil's own, the same ones onPause reads back.
        addCheckBox(category, AdsPreferenceUtil.KEY_DEBUG_PREFERENCES, "Debug mode");
        addCheckBox(category, AdsPreferenceUtil.KEY_TEST_PREFERENCES, "Ads in test mode (with debug mode)");
        addCheckBox(category, AdsPreferenceUtil.KEY_HARDCODED_S2S_PROVIDERS, "Add the hard-coded S2S providers (with debug mode)");
        addCheckBox(category, AdsPreferenceUtil.KEY_CDN_TEMPLATE_PREFERENCES, "Use the CDN's S2S templates");
        // Added after the checkboxes under the same category, so the pickers and the ad tracking
        // entry list below them.
        AdsPreferenceUtil.setupProviderPreferenceList(this, AdsPreferenceUtil.GameType.UNITY, CATEGORY,
                AdsPreferenceUtil.ProvidersList.values());
        AdsPreferenceUtil.addPreferenceEntry(this, CATEGORY, AdsPreferenceUtil.PreferenceEntry.AD_TRACKING);
    }

    private void addCheckBox(PreferenceCategory category, String key, String title) {
        CheckBoxPreference checkBox = new CheckBoxPreference(this);
        checkBox.setKey(key);
        checkBox.setTitle(title);
        category.addPreference(checkBox);
    }

    @Override
    protected void onPause() {
        // Runs whenever the menu leaves the foreground, so the choices take effect then, not on
        // each tap.
        super.onPause();
        // As the tracker reads them, test mode needs debug mode on too.
        boolean debugMode = AdsPreferenceUtil.isAdsPreferenceChecked(this, AdsPreferenceUtil.KEY_DEBUG_PREFERENCES);
        O7Ads.setDebugMode(debugMode);
        O7Ads.setTestMode(debugMode && AdsPreferenceUtil.isAdsPreferenceChecked(this, AdsPreferenceUtil.KEY_TEST_PREFERENCES));
        selectProvider(O7Ads.getBanners(), AdsPreferenceUtil.KEY_BANNER_PREFERENCES);
        selectProvider(O7Ads.getInterstitials(), AdsPreferenceUtil.KEY_INTERSTITIAL_PREFERENCES);
        selectProvider(O7Ads.getRewardedVideos(), AdsPreferenceUtil.KEY_REWARDED_PREFERENCES);
        selectProvider(O7Ads.getNativeAds(), AdsPreferenceUtil.KEY_NATIVE_ADS_PREFERENCES);
        // Comes after all four formats have their pick, so the providers are set up once, with
        // every selection in place.
        O7Ads.getManagerRegistry().setupAdProviders(null, false);
    }

    /** The picked provider alone, or the grid's order when "Grid defined" is picked. */
    private void selectProvider(O7Ad ad, String key) {
        String provider = AdsPreferenceUtil.readAdsWaterfallPreference(this, key);
        // Collections.singletonList gives an immutable list of exactly one name.
        ad.setManuallySelectedProviders(provider == null ? null : Collections.singletonList(provider));
    }
}
