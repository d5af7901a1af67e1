/*
 * Checks that settings given to the wall manager before the activity starts travel with the
 * publisher's configuration fetch. A local backend is started, the activity is created with a
 * claim deep link, and the manager receives a promo configuration, a gender and a test variant;
 * only then is the activity started. Two results are checked: the reward message that reaches the
 * game, and the device request recorded by the local server.
 */
package com.cybeto.gamewall;

import static localserver.LocalBackend.await;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.util.Utils;
import com.ixtenix.talkingtomjetski2.GameWallManager;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import localserver.LocalBackend;
import localserver.LocalServer;

/**
 * What the game hands the wall before the publisher starts (a class of its own: the publisher
 * starts once a run).
 */
@RunWith(RobolectricTestRunner.class)
public class GameWallSettingsTest {

    @Test
    public void thePromoConfigurationRewardsItsAppsClaimAndGenderAndTestVariantGoWithTheConfigurationFetch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer server = LocalBackend.start(app);
        // The claim names an advertiser package that is not installed and is worth 7 points; its
        // JSON is Base64-encoded into the deep link's query.
        String claim = Utils.encodeToBase64(new ClaimData("com.example.friend", app.getPackageName(), 7).toJson().toString());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("jetski://claim?bee7claimdata=" + claim))).create();
        GameWallManager manager = controller.get().getGameWallManager();
        // Called after create() but before start(), so these values are in place when the
        // publisher starts.
        manager.updatePromoConfiguration("{\"pc\":{\"gWC\":{\"a\":[{\"aId\":\"com.example.friend\"}]}}}");
        manager.setUserGender(2);
        manager.setTestVariant("B");
        controller.start().resume().visible();
        // com.example.friend is not installed: only the promo configuration makes its claim good
        await(UnityPlayer.messages, "GameWall.OnReward(14)");
        // The device request's query must hold the gender as agg=2 and the variant as eti=B. The
        // ag=1&agy= part is matched only as a fragment, because its value is not fixed here.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("/rest/publisher/v4/devices/")
                && r.query.contains("&ag=1&agy=") && r.query.contains("&agg=2&vcd=true&eti=B&")));
    }
}
