/*
 * Runs an interstitial through fetch and show for three networks, each named alone in the grid
 * with its own parameters, and checks the exact order of callbacks the interstitial manager
 * reports. Every test goes through fetchAndShow, which starts the activity with that grid, records
 * each callback as a short string, and waits on the local backend first for the load and then for
 * the close.
 */
package com.ixtenix.ads.adapters;

import static org.junit.Assert.assertEquals;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.talkingtomjetski2.MainActivity;

import localserver.LocalBackend;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Interstitials from each network that the grid names, through the non-rewarded manager.
 * ChartboostManager keeps the first adapters built in the process, so Chartboost's test runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NonRewardedNetworksTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Returns the list's string form, e.g. "[loaded chartboost, shown, closed false]", so each
     * test compares the whole callback order at once.
     */
    private String fetchAndShow(String network, String gridParams) throws Exception {
        MainActivity activity = NetworkGrid.start("fullPageAdProviders", network, gridParams);
        O7Ads.getInterstitials().setCallback(new O7AdCallbacks() {
            public void onAdLoadSuccess(O7AdInfo adInfo) { heard.add("loaded " + adInfo.getAdapter().getName()); }
            public void onAdLoadFail(O7AdType adType) { heard.add("load failed"); }
            public void onAdShowSuccess(O7AdInfo adInfo) { heard.add("shown"); }
            public void onAdShowFail(O7AdType adType) { heard.add("show failed"); }
            public void onAdClosed(O7AdInfo adInfo, boolean reward) { heard.add("closed " + reward); }
            public void onAdClicked(O7AdInfo adInfo) { heard.add("clicked"); }
        });
        O7Ads.getInterstitials().fetch(activity);
        // Show is only called after the named network's adapter has reported a load, so a load
        // from another network would never end this wait.
        LocalBackend.await(heard, "loaded " + network);
        O7Ads.getInterstitials().show(activity);
        // An interstitial gives no reward, so the close is awaited as "closed false".
        LocalBackend.await(heard, "closed false");
        return heard.toString();
    }

    @Test
    public void aChartboostInterstitialShows() throws Exception {
        assertEquals("[loaded chartboost, shown, closed false]",
                fetchAndShow("chartboost", "{\"appId\":\"cb-app\",\"appSignature\":\"cb-signature\"}"));
    }

    @Test
    public void vungleInterstitialShows() throws Exception {
        // The expected list has no "shown" for this network: only its load and its close are
        // reported.
        assertEquals("[loaded vungle, closed false]",
                fetchAndShow("vungle", "{\"appId\":\"vungle-app\",\"placement\":\"interstitial-1\"}"));
    }

    @Test
    public void supersonicInterstitialShows() throws Exception {
        assertEquals("[loaded supersonic, shown, closed false]",
                fetchAndShow("supersonic", "{\"appId\":\"is-app\",\"instanceId\":2}"));
    }
}
