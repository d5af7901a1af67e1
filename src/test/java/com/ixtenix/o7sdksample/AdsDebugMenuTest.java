/*
 * Tests the ads debug menu against a local backend that serves grid-ads.json. Each test starts the
 * main activity, waits for the grid and then opens the Preferences activity that
 * ADC.showAdsDebugMenu asks the system to start. A test writes a choice into the menu's
 * preferences, pauses or tears down the menu, and gives the app time to react. It then checks the
 * effect in one of three places: the messages sent to the game through UnityPlayer.messages, the
 * rewarded-video manager's adapters, or the requests the local server recorded. The setup clears
 * the message list and sets the monitor before any fetch, so a wait matches only events caused by
 * the test itself.
 */
package com.ixtenix.o7sdksample;

import static localserver.LocalBackend.runFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.managers.CommonAdManager;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.welletec.o7bridge.ADC;

import localserver.LocalBackend;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class AdsDebugMenuTest {
    /**
     * The main activity, kept because openMenu reads the next activity it started.
     */
    private MainActivity activity;
    /**
     * Kept so providerRequests can count the provider-list requests the server has received.
     */
    private LocalServer server;

    @Before
    public void start() throws Exception {
        // The grid that the tests' asserts rely on: its rewarded providers are admob-1 and
        // norewarded-1, and its banner providers are nobanner-1 and o7offline-1.
        server = LocalBackend.start(RuntimeEnvironment.getApplication()).serveFile(LocalBackend.GRID_PATH, "grid-ads.json");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu lists the grid's providers, so the grid must have arrived before the menu is
        // opened.
        LocalBackend.awaitGrid(activity);
        // Clearing drops the startup messages, so an await can only match a message caused by the
        // test that follows.
        UnityPlayer.messages.clear();
        // The awaited messages begin with "Game.", the name given to the monitor here, for example
        // "Game.AdEvent(RG)".
        ADC.setMonitor("Game");
    }

    /**
     * Waits through LocalBackend on the shared message list for the given message to the game.
     */
    private static void await(String message) {
        LocalBackend.await(UnityPlayer.messages, message);
    }

    /** The game opens the menu; the system starts the activity that ADC asked for. */
    private ActivityController<Preferences> openMenu() {
        // The call only asks for the activity to start; the shadow records that request and does
        // not launch anything.
        ADC.showAdsDebugMenu();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent keeps whatever extras ADC put on it.
        return Robolectric.buildActivity(Preferences.class, intent).setup();
    }

    /**
     * The entry index points into the rewarded list's values: 0 is "Grid defined" and 2 is the
     * third entry, shown as norewarded-1 in the first test.
     */
    private static void pick(ActivityController<Preferences> menu, int entry) {
        ListPreference clips = (ListPreference) menu.get().findPreference(AdsPreferenceUtil.KEY_REWARDED_PREFERENCES);
        clips.setValue(clips.getEntryValues()[entry].toString());
        // Tearing the menu down closes it before the fetch that follows, and runFor(200) gives the
        // app time to apply the choice.
        menu.pause().stop().destroy();
        runFor(200);
    }

    @Test
    public void menuOffersTheGridsProvidersPerFormatAndTheSwitches() {
        Preferences menu = openMenu().get();
        ListPreference clips = (ListPreference) menu.findPreference(AdsPreferenceUtil.KEY_REWARDED_PREFERENCES);
        // The first entry selects the grid's own order; the others are the grid's rewarded
        // providers, in order.
        assertArrayEquals(new CharSequence[] {"Grid defined", "admob-1", "norewarded-1"}, clips.getEntries());
        // With nothing picked yet, the summary shows the grid's order.
        assertEquals("Grid defined", clips.getSummary());
        ListPreference banners = (ListPreference) menu.findPreference(AdsPreferenceUtil.KEY_BANNER_PREFERENCES);
        assertArrayEquals(new CharSequence[] {"Grid defined", "nobanner-1", "o7offline-1"}, banners.getEntries());
        assertNotNull(menu.findPreference(AdsPreferenceUtil.KEY_INTERSTITIAL_PREFERENCES));
        assertNotNull(menu.findPreference(AdsPreferenceUtil.KEY_NATIVE_ADS_PREFERENCES));
        assertNotNull(menu.findPreference(AdsPreferenceUtil.KEY_TEST_PREFERENCES));
        assertNotNull(menu.findPreference(AdsPreferenceUtil.KEY_DEBUG_PREFERENCES));
    }

    @Test
    public void aPickedProviderIsTheOnlyOneFetchedUntilTheGridOrderIsPickedAgain() {
        // The clip that fails at once, alone: nothing else is tried.
        pick(openMenu(), 2);
        ADC.fetchRewardedVideoAd();
        // With only the chosen provider in play, the fetch must end in this event message.
        await("Game.AdEvent(RG)");
        // The grid's order again: the failing clip passes on to the one that fills.
        pick(openMenu(), 0);
        // Clearing means the next await can only match a message from the second fetch.
        UnityPlayer.messages.clear();
        ADC.fetchRewardedVideoAd();
        await("Game.AdEvent(RT)");
    }

    @Test
    public void testModeNeedsDebugModeAndReachesTheAdapters() {
        ActivityController<Preferences> menu = openMenu();
        // commit writes synchronously, so the value is stored before the menu pauses.
        menu.get().getPreferenceManager().getSharedPreferences().edit()
                .putBoolean(AdsPreferenceUtil.KEY_TEST_PREFERENCES, true).commit();
        menu.pause();
        runFor(200);
        CommonAdManager<?> clips = (CommonAdManager<?>) O7Ads.getRewardedVideos();
        for (BaseAdapter adapter : clips.getGridAndRegisteredProviders()) {
            // The test switch alone is not enough: every adapter must still report that test mode
            // is off.
            assertEquals(adapter.toString(), false, adapter.isTestMode());
        }
        // The menu is resumed before the second edit, so it goes through the same pause as the
        // first one.
        menu.resume();
        menu.get().getPreferenceManager().getSharedPreferences().edit()
                .putBoolean(AdsPreferenceUtil.KEY_DEBUG_PREFERENCES, true).commit();
        menu.pause();
        runFor(200);
        // Two adapters, matching the grid's two rewarded providers listed in the first test.
        assertEquals(2, clips.getGridAndRegisteredProviders().size());
        for (BaseAdapter adapter : clips.getGridAndRegisteredProviders()) {
            assertTrue(adapter.toString(), adapter.isTestMode());
        }
    }

    @Test
    public void refreshDownloadsTheAdProviderListAgain() {
        Preferences menu = openMenu().get();
        Preference refresh = null;
        // The refresh item is found by its title inside the settings category; if no title
        // matches, refresh stays null and the click below throws.
        PreferenceCategory category = (PreferenceCategory) menu.findPreference("settings_category");
        for (int i = 0; i < category.getPreferenceCount(); i++) {
            if ("Refresh Periodic Ad Providers".equals(String.valueOf(category.getPreference(i).getTitle()))) {
                refresh = category.getPreference(i);
            }
        }
        // The count is taken before the click, because startup has already requested the provider
        // list.
        int before = providerRequests();
        refresh.getOnPreferenceClickListener().onPreferenceClick(refresh);
        // Waits until the count changes, and then checks that it grew by exactly one request.
        LocalBackend.await(() -> providerRequests() != before);
        assertEquals(before + 1, providerRequests());
    }

    private int providerRequests() {
        int count = 0;
        for (LocalServer.Request request : server.requests()) {
            // Any path under the providers REST prefix counts, whatever provider or format follows
            // it.
            if (request.path.startsWith("/rest/ads/providers/")) {
                count++;
            }
        }
        return count;
    }
}
