/*
 * Builds the debug section of a preference screen for ad testing and reads back the values that
 * screen stores. A PreferenceActivity calls setupProviderPreferenceList or addPreferenceEntry with
 * the key of an existing PreferenceCategory. Both look that category up and append action rows,
 * checkboxes or one ListPreference per ad format. The preference framework saves checkbox states
 * and list choices under the KEY_ constants, and the static readers below fetch them from the
 * app's default shared preferences, where an absent value means off or grid order. showDebugBtns
 * separately overlays a small button bar on the running activity when debug mode is on or forced.
 */
package com.ixtenix.ads.utils.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.R;
import com.ixtenix.ads.managers.CommonAdManager;
import com.ixtenix.ads.models.AdProviderGridPayload;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.S2STemplate;
import com.ixtenix.talkingfriends.gui.LongTitleCheckBoxPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static and the only state is constant keys and the logger, so nothing here needs
 * an instance.
 */
@SuppressWarnings("deprecation")
public class AdsPreferenceUtil implements NonObfuscatable {

    public static final String KEY_TEST_PREFERENCES = "adsInTestMode";
    public static final String KEY_DEBUG_PREFERENCES = "debugMode";
    public static final String KEY_HARDCODED_S2S_PROVIDERS = "useHardcodedS2SProviders";

    public static final String KEY_CDN_TEMPLATE_PREFERENCES = "useCDNS2STemplates";
    /**
     * Each of these four keys is both the key of a ProvidersList ListPreference and a key that can
     * be passed to readAdsWaterfallPreference to read the manual choice back.
     */
    public static final String KEY_INTERSTITIAL_PREFERENCES = "interstitialProvidersManualList";
    public static final String KEY_REWARDED_PREFERENCES = "clipProvidersManualList";
    public static final String KEY_BANNER_PREFERENCES = "bannerProvidersManualList";
    public static final String KEY_NATIVE_ADS_PREFERENCES = "nativeProvidersManualList";
    public static final String KEY_AD_TRACKING_DISABLED = "adTrackingDisabled";
    /**
     * These private keys are written by the checkboxes built in addPreferenceEntry and read by the
     * matching is...Enabled methods below.
     */
    private static final String KEY_ENABLE_ADS_ID_CHECKING = "enableAdsIdChecking";
    private static final String KEY_IGNORE_ADS_TIMEOUT = "ignoreAdsTimeouts";
    private static final String KEY_DISABLE_HARD_CODED_AD_IDS = "disableHardCodedAdIds";
    private static final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(AdsPreferenceUtil.class);

    /**
     * Sentinel meaning no provider is forced. readAdsWaterfallPreference maps it, ignoring case,
     * to null, and it is always the first value offered by
     * getIntersectedGridAndRegisteredProviderNames.
     */
    public static final String GRID_ORDER = "Grid defined";
    private static final String TAG = "AdsDebugUiUtils";

    /**
     * Returns the manually chosen provider value, or null to mean use the grid order. A missing
     * key falls back to GRID_ORDER and so also yields null: a stored "grid defined" returns null,
     * while any other stored string is returned unchanged.
     */
    public static String readAdsWaterfallPreference(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String rawPreferences = sharedPreferences.getString(key, GRID_ORDER);

        if (rawPreferences.equalsIgnoreCase(GRID_ORDER)) {
            return null;
        }
        return rawPreferences;
    }

    /**
     * Returns false when the key is absent; any key that holds a boolean in the default
     * preferences works, such as the checkbox keys set up below.
     */
    public static boolean isAdsPreferenceChecked(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * Same as the overload below with GameType.NATIVE, so the ads-timeout checkbox is not added.
     */
    public static void setupProviderPreferenceList(final PreferenceActivity activity, final String preferenceCategoryKey, ProvidersList... providersLists) {
        setupProviderPreferenceList(activity, GameType.NATIVE, preferenceCategoryKey, providersLists);
    }

    /**
     * Appends, in this order, the refresh-providers action, the thread-dump action, the timeout
     * checkbox (for GameType.UNITY only), and then one list per ProvidersList in the order passed.
     * The category must already exist on the activity's preference screen; otherwise each step
     * logs a warning and adds nothing. Passing no ProvidersList still adds the action rows.
     */
    public static void setupProviderPreferenceList(final PreferenceActivity activity, GameType gameType, final String preferenceCategoryKey, ProvidersList... providersLists) {
        addPreferenceEntry(activity, preferenceCategoryKey, PreferenceEntry.REFRESH_PROVIDERS);
        addPreferenceEntry(activity, preferenceCategoryKey, PreferenceEntry.GENERATE_THREAD_DUMP);
        if (GameType.UNITY == gameType) {
            addPreferenceEntry(activity, preferenceCategoryKey, PreferenceEntry.IGNORE_ADS_TIMEOUT);
        }
        for (ProvidersList providersList : providersLists) {
            providersList.execute(activity, preferenceCategoryKey);
        }
    }

    /**
     * Creates the row for entry and appends it to the category named by categoryKey, falling back
     * to "settings_category" when the key is null or empty. Checkbox rows carry a key, so the
     * preference framework saves their state under it and the reader methods below can see it.
     * Action rows have no key and only react to clicks.
     */
    public static void addPreferenceEntry(final PreferenceActivity preferenceActivity, String categoryKey, PreferenceEntry entry) {
        if (TextUtils.isEmpty(categoryKey)) {
            categoryKey = "settings_category";
        }
        // The lookup goes through the screen's PreferenceManager, so categoryKey must match a
        // category already present on this screen.
        PreferenceCategory preferenceCategory = (PreferenceCategory) preferenceActivity.getPreferenceScreen().getPreferenceManager().findPreference(categoryKey);
        if (preferenceCategory == null) {
            mLogger.warning("Unable to find preference category " + categoryKey);
            return;
        }
        Preference prefToAdd = null;
        // Each case builds prefToAdd. It stays null only for AD_TRACKING when its conditions fail,
        // and the null check after the switch then skips the add.
        switch (entry) {
            case REFRESH_GRID:
                prefToAdd = new Preference(preferenceActivity);
                prefToAdd.setTitle("Refresh GRID");
                prefToAdd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Triggers a grid check through the global ad manager callback; the toast
                        // only announces the fetch.
                        AdManager.getAdManagerCallback().forceGridCheck();
                        Toast.makeText(preferenceActivity, "Fetching new GRID", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
                preferenceCategory.addPreference(prefToAdd);
                break;

            case REFRESH_PROVIDERS:
                prefToAdd = new Preference(preferenceActivity);
                prefToAdd.setTitle("Refresh Periodic Ad Providers");
                prefToAdd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The Runnable is the completion callback. It posts to the UI thread with
                        // runOnUiThread so the toast is shown from the main thread, whichever
                        // thread runs the callback.
                        GridManager.periodicAdListDownloadMaybe(new Runnable() {
                            @Override
                            public void run() {
                                preferenceActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(preferenceActivity, "Ad providers are refreshed", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }, preferenceActivity, true, null);
                        return true;
                    }
                });
                break;

            case DISABLE_PREMIUM:
                prefToAdd = new CheckBoxPreference(preferenceActivity);
                prefToAdd.setTitle("Disable premium");
                // The framework persists this checkbox state under the literal key
                // "disablePremium".
                prefToAdd.setKey("disablePremium");
                break;

            case AD_TRACKING:
                // The row is shown only after the age gate is passed and when the consent tool
                // does not report a GDPR country; otherwise prefToAdd stays null and no row is
                // added.
                if (O7Ads.isAgeGatePassed() && !ConsentTool.getInstance(preferenceActivity.getApplicationContext()).isGdprCountry()) {
                    prefToAdd = new LongTitleCheckBoxPreference(preferenceActivity);
                    prefToAdd.setTitle(R.string.ad_tracking_title);
                    prefToAdd.setKey(AdsPreferenceUtil.KEY_AD_TRACKING_DISABLED);
                }
                break;
            case DELETE_S2S_TEMPLATE:
                prefToAdd = new Preference(preferenceActivity);
                prefToAdd.setTitle("Delete S2S templates");
                prefToAdd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        List<String> deleted = new ArrayList<>();
                        // listFiles returns null when the directory does not exist or cannot be
                        // read, and the null check treats that as nothing to delete.
                        File[] files = S2STemplate.getTemplatesDir().listFiles();
                        if (files != null) {
                            for (File f : files) {
                                // Only files whose delete succeeded are listed, so the toast reads
                                // "Deleted: []" when the folder was empty or every delete failed.
                                if (f.delete()) {
                                    deleted.add(f.getName());
                                }
                            }
                        }
                        Toast.makeText(preferenceActivity, "Deleted: " + deleted, Toast.LENGTH_LONG).show();
                        return true;
                    }
                });
                break;
            case ENABLE_CLIP_FALLBACK:
                prefToAdd = new CheckBoxPreference(preferenceActivity);
                prefToAdd.setTitle("Enable CLIP fallback");
                prefToAdd.setKey("useClipFallback");
                break;
            case GENERATE_THREAD_DUMP:
                prefToAdd = new Preference(preferenceActivity);
                prefToAdd.setTitle("Generate a thread dump");
                prefToAdd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Toast.makeText(preferenceActivity, "Generating a thread dump", Toast.LENGTH_SHORT).show();
                        // Signal 3 is SIGQUIT. The Android runtime answers it by writing every
                        // thread's stack to its trace output instead of ending the process.
                        android.os.Process.sendSignal(android.os.Process.myPid(), 3);
                        return true;
                    }
                });
                preferenceCategory.addPreference(prefToAdd);
                break;
            case ADS_ID_CHECK:
                prefToAdd = new CheckBoxPreference(preferenceActivity);
                prefToAdd.setTitle("Show errors if ADS ids are missing");
                prefToAdd.setSummary("This will disable banners!!!");
                // Read back by isAdsIdCheckingEnabled.
                prefToAdd.setKey(KEY_ENABLE_ADS_ID_CHECKING);
                break;
            case IGNORE_ADS_TIMEOUT:
                prefToAdd = new CheckBoxPreference(preferenceActivity);
                prefToAdd.setTitle("Ignore Unity ads timeouts");
                prefToAdd.setSummary("Combined with DEBUG mode, this will load ads regardless of the Unity's timeout settings");
                // Read back by isIgnoreAdsTimeoutsEnabled. setupProviderPreferenceList adds this
                // row on its own only for GameType.UNITY.
                prefToAdd.setKey(KEY_IGNORE_ADS_TIMEOUT);
                break;
            case DISABLE_HARD_CODED_AD_IDS:
                prefToAdd = new CheckBoxPreference(preferenceActivity);
                prefToAdd.setTitle("Disable HardCoded AD ids.");
                prefToAdd.setSummary("For Dynamic placement testing. This will disable the HardCoded AD ids, so only the ones in GRID are used.");
                // Read back by isDisableHardCodedAdIdsEnabled through the ad manager callback's
                // preferences.
                prefToAdd.setKey(KEY_DISABLE_HARD_CODED_AD_IDS);
            default:
                break;
        }
        if (prefToAdd != null) {
            preferenceCategory.addPreference(prefToAdd);
        }
    }

    /**
     * Reads the ADS_ID_CHECK checkbox and returns false when it is unset. A warning is logged on
     * each call that returns true.
     */
    public static boolean isAdsIdCheckingEnabled(Context context) {
        boolean adsIdChecking = getPreferencesActivityStorage(context).getBoolean(KEY_ENABLE_ADS_ID_CHECKING, false);
        if (adsIdChecking) {
            mLogger.warning("AdsIdChecking is enabled. This will disable banners");
        }
        return adsIdChecking;
    }

    /**
     * Opens the file named packageName + "_preferences" in private mode. That is the same file
     * PreferenceManager.getDefaultSharedPreferences uses, so values the checkboxes wrote are
     * visible here.
     */
    private static SharedPreferences getPreferencesActivityStorage(Context context) {
        String preferenceStorage = context.getPackageName() + "_preferences";
        return context.getSharedPreferences(preferenceStorage, Context.MODE_PRIVATE);
    }

    /**
     * Any exception is swallowed and reported as false, such as the ClassCastException thrown when
     * the key holds a non-boolean value.
     */
    public static boolean isIgnoreAdsTimeoutsEnabled(Context context) {
        try {
            return getPreferencesActivityStorage(context).getBoolean(KEY_IGNORE_ADS_TIMEOUT, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads through the callback's own preferences rather than a Context. A failure there,
     * including a null callback, is logged and treated as disabled.
     */
    public static boolean isDisableHardCodedAdIdsEnabled(BaseAdManager.AdManagerCallback adManagerCallback) {
        boolean enabled = false;
        try {
            enabled = adManagerCallback.getPreferences().getBoolean(KEY_DISABLE_HARD_CODED_AD_IDS, false);
        } catch (Exception e) {
            mLogger.error(TAG, "", e);
        }
        return enabled;
    }

    /**
     * Shorthand for the overload below with force set to false, so the bar appears only in debug
     * mode.
     */
    public static void showDebugBtns(View.OnClickListener interstitialListener,
                                     View.OnClickListener settingsListener,
                                     View.OnClickListener videoListener,
                                     BaseAdManager.AdManagerCallback adManagerCallback) {
        showDebugBtns(interstitialListener, settingsListener, videoListener, adManagerCallback, false);
    }


    /**
     * Adds a horizontal bar of three buttons ("ads", "...", "clip") to the top centre of the
     * activity's content view. Unless force is true, nothing happens outside debug mode. The view
     * work is posted with runOnUiThread, so this can be called from any thread. The tag lookup
     * makes repeat calls keep the existing bar, whose buttons keep the listeners passed on the
     * first call.
     */
    public static void showDebugBtns(final View.OnClickListener interstitialListener,
                                     final View.OnClickListener settingsListener,
                                     final View.OnClickListener videoListener,
                                     final BaseAdManager.AdManagerCallback adManagerCallback,
                                     boolean force) {
        if (!force && !adManagerCallback.isInDebugMode()) {
            return;
        }
        final Activity activity = adManagerCallback.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // android.R.id.content is the FrameLayout that hosts the activity's own layout, so
                // the bar is drawn on top of it.
                FrameLayout frameLayout = (FrameLayout) activity.findViewById(android.R.id.content);

                // This tag marks a bar added by an earlier call; findViewWithTag searches the
                // whole subtree under the content view.
                LinearLayout layout = (LinearLayout) frameLayout.findViewWithTag("debug_ads_btns_layout");
                if (layout == null) {
                    Button interstitial = new Button(activity);
                    interstitial.setTag("debug_interstitial_btn");
                    interstitial.setText("ads");
                    interstitial.setOnClickListener(interstitialListener);

                    Button settings = new Button(activity);
                    settings.setText("...");
                    settings.setOnClickListener(settingsListener);

                    Button video = new Button(activity);
                    video.setText("clip");
                    video.setOnClickListener(videoListener);

                    layout = new LinearLayout(activity);
                    layout.setTag("debug_ads_btns_layout");
                    layout.addView(interstitial);
                    layout.addView(settings);
                    layout.addView(video);

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
                    // Pushes the bar below a display cutout or similar top obstruction. With a top
                    // inset of 0 or less, the bar stays at the top edge.
                    int safeAreaTop = DisplayObstructionsHelper.getSafeAreaTop();
                    if (safeAreaTop > 0) {
                        layoutParams.setMargins(0, safeAreaTop, 0, 0);
                    }

                    layout.setLayoutParams(layoutParams);
                    frameLayout.addView(layout);
                } else {
                    Button interstitial = (Button) layout.findViewWithTag("debug_interstitial_btn");
                }
            }
        });
    }

    /**
     * Rows that addPreferenceEntry can create; its switch has a case for every constant.
     */
    public enum PreferenceEntry {
        AD_TRACKING,
        REFRESH_GRID,
        REFRESH_PROVIDERS,
        DISABLE_PREMIUM,
        DELETE_S2S_TEMPLATE,
        ENABLE_CLIP_FALLBACK,
        GENERATE_THREAD_DUMP,
        ADS_ID_CHECK,
        IGNORE_ADS_TIMEOUT,
        DISABLE_HARD_CODED_AD_IDS
    }

    /**
     * One ListPreference per ad format. Each constant pairs the preference key under which the
     * choice is stored with the list's title.
     */
    public enum ProvidersList {
        BANNERS(KEY_BANNER_PREFERENCES, "Select the banner provider"),

        INTERSTITIALS(KEY_INTERSTITIAL_PREFERENCES, "Select the interstitial provider"),

        REWARDED_INTERSTITIALS(KEY_REWARDED_PREFERENCES, "Select the clip provider"),

        NATIVE_ADS(KEY_NATIVE_ADS_PREFERENCES, "Select the native provider");

        private final String mKey;

        private final String mTitle;

        ProvidersList(String key, String titel) {
            mKey = key;
            mTitle = titel;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * Returns GRID_ORDER followed by the provider names from the manager for this format, in
         * that manager's order. For example, providers [A, B] give the length-3 array [GRID_ORDER,
         * A, B], and no providers give just [GRID_ORDER]. All four managers are fetched and cast
         * to CommonAdManager before the switch, whichever format is asked for.
         */
        private String[] getIntersectedGridAndRegisteredProviderNames() {
            List<String> adProviders = new ArrayList<>();
            CommonAdManager bannerAdManager = (CommonAdManager) O7Ads.getBanners();
            CommonAdManager interstitialAdManager = (CommonAdManager) O7Ads.getInterstitials();
            CommonAdManager rewardedVideosAdManager = (CommonAdManager) O7Ads.getRewardedVideos();
            CommonAdManager nativeAdsAdManager = (CommonAdManager) O7Ads.getNativeAds();

            switch (this) {
                case BANNERS:
                    adProviders = bannerAdManager.getPreferencesProviders();
                    break;
                case INTERSTITIALS:
                    adProviders = interstitialAdManager.getPreferencesProviders();
                    break;
                case REWARDED_INTERSTITIALS:
                    adProviders = rewardedVideosAdManager.getPreferencesProviders();
                    break;
                case NATIVE_ADS:
                    adProviders = nativeAdsAdManager.getPreferencesProviders();
                    break;
            }

            String[] array = new String[adProviders.size() + 1];
            array[0] = GRID_ORDER; //Default. We want this value always on first place in list.
            for (int i = 0; i < adProviders.size(); i++) {
                array[i + 1] = adProviders.get(i);
            }
            return array;
        }

        /**
         * Rebuilds this format's list in the named category. Any earlier preference with the same
         * key is removed first, so calling again replaces the list instead of adding a second one.
         */
        void execute(PreferenceActivity preferenceActivity, String preferenceCategoryKey) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) preferenceActivity.getPreferenceScreen().getPreferenceManager().findPreference(preferenceCategoryKey);
            if (preferenceCategory == null) {
                mLogger.warning("Unable to find preference category " + preferenceCategoryKey);
                return;
            }

            Preference previousPreference = preferenceActivity.findPreference(mKey);
            if (previousPreference != null) {
                preferenceCategory.removePreference(previousPreference);
            }

            // Each name becomes an item. After sort, getNames and getPayloads supply the list's
            // display entries and stored values, which ListPreference pairs by index.
            AdsPreferenceProviderArray adPreferenceProviderArray = new AdsPreferenceProviderArray();

            String[] intersectedProviders = getIntersectedGridAndRegisteredProviderNames();

            for (String adProvider : intersectedProviders) {
                adPreferenceProviderArray.add(new AdsPreferenceProviderItem(adProvider));
            }
            adPreferenceProviderArray.sort();

            ListPreference listPreference = new ListPreference(preferenceActivity);
            listPreference.setKey(mKey);
            listPreference.setTitle(mTitle);
            listPreference.setEntries(adPreferenceProviderArray.getNames());
            listPreference.setEntryValues(adPreferenceProviderArray.getPayloads());
            // getEntry is null when the stored value matches no entry value, as on first use or
            // after a provider disappears. The first item after sorting is then selected and
            // saved.
            if (listPreference.getEntry() == null) {
                listPreference.setValueIndex(0);
            }

            // Reads the stored value, falling back to the current entry's display text, and
            // extracts its identifier with getBEIdentifierFromJson. It then looks up the matching
            // item by name to show its provider name as the summary. No summary is set when no
            // item matches.
            String selectedProviderPayload = AdProviderGridPayload.getBEIdentifierFromJson(preferenceActivity.getPreferenceManager().getSharedPreferences().getString(mKey, (String) listPreference.getEntry()));

            AdsPreferenceProviderItem selectedAdProviderItem = adPreferenceProviderArray.getItemByName(selectedProviderPayload);
            if (selectedAdProviderItem != null) {
                String selectedAdProviderName = selectedAdProviderItem.getProviderName();
                listPreference.setSummary(selectedAdProviderName);
            }

            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // ListPreference formats its summary with String.format using the entry, so a
                    // literal % must be doubled. The summary here becomes the new stored value,
                    // not the display name.
                    String newValueWithEscapedPercents = ((String) newValue).replace("%", "%%");
                    preference.setSummary(newValueWithEscapedPercents);
                    return true;
                }
            });

            preferenceCategory.addPreference(listPreference);
        }
    }

    /**
     * Chosen by the caller of setupProviderPreferenceList; only UNITY changes what is added.
     */
    public enum GameType {
        UNITY, NATIVE
    }

}
