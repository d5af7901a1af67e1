/*
 * Drives a floater ad through load, show, hide and a failed load in a Robolectric-built
 * MainActivity, with the local backend serving grid-ads.json as the grid. Each listener and
 * callback appends a fixed string to heard, and the test waits on those strings with
 * LocalBackend.await before each next step, so the steps run strictly in order. Checking the
 * activity's content root shows that showing puts a TransparentAdView on top and hiding takes it
 * away.
 */
package com.ixtenix.ads.premiums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.managers.FloaterAdManager;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.premium.Premium;
import com.ixtenix.talkingfriends.ad.premium.PremiumHiddenCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumLoadFailedCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumShownCallback;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.mopub.mobileads.MoPubView;

import localserver.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FloaterTest {
    /**
     * Callbacks append to this list and LocalBackend.await reads it; a CopyOnWriteArrayList lets
     * those reads and appends overlap without a ConcurrentModificationException during iteration.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();

    @Test
    public void floaterLoadsShowsHidesAndFails() throws Exception {
        // The grid file is served before the activity is built, because the app fetches the grid
        // as it starts.
        LocalBackend.start(RuntimeEnvironment.getApplication()).serveFile(LocalBackend.GRID_PATH, "grid-ads.json");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        O7Ads.setDebugMode(true);
        FloaterAdManager floater = (FloaterAdManager) O7Ads.getManagerRegistry().getAdManager(O7AdType.FLOATER);
        floater.setFloaterListener(new AdInterfaces.FloaterListener() {
            public void floaterShown() {
                heard.add("floaterShown");
            }

            public void floaterHidden() {
                heard.add("floaterHidden");
            }
        });
        floater.setAdShownCallback(new PremiumShownCallback() {
            public void premiumAdShown(String position) {
                heard.add("shown " + position);
            }
        });
        floater.setAdHiddenCallback(new PremiumHiddenCallback() {
            public void premiumAdHidden() {
                heard.add("hidden");
            }
        });
        floater.setLoadFailedCallback(new PremiumLoadFailedCallback() {
            public void premiumLoadFailed() {
                heard.add("failed");
            }
        });
        Premium.AdLoadedListener loaded = new Premium.AdLoadedListener() {
            public void adLoaded() {
                heard.add("loaded");
            }
        };
        // The first load must end in "loaded" before hasAd and showAd are asked about the menu
        // position.
        floater.loadAd(loaded);
        LocalBackend.await(heard, "loaded");
        assertTrue(floater.hasAd("o7_ad_pos_menu"));
        assertTrue(floater.showAd("o7_ad_pos_menu"));
        LocalBackend.await(heard, "shown o7_ad_pos_menu");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // While the floater is shown, the topmost child of the content root is the ad view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof TransparentAdView);
        floater.hideAd(false);
        LocalBackend.await(heard, "hidden");
        // The full order is: load, then the floater listener before the shown callback, and on
        // hiding the floater listener before the hidden callback.
        assertEquals("[loaded, floaterShown, shown o7_ad_pos_menu, floaterHidden, hidden]", heard.toString());
        assertTrue(!(content.getChildAt(content.getChildCount() - 1) instanceof TransparentAdView));

        // With MoPubView.answerNoFill set, the second load, which reuses the same loaded listener,
        // is expected to reach the load-failed callback instead of "loaded".
        MoPubView.answerNoFill = true;
        floater.loadAd(loaded);
        LocalBackend.await(heard, "failed");
    }
}
