/*
 * Follows session points from earning to claim inside one app. The activity runs for a second, and
 * a pause and resume ends the session, after which the app starts a claim deep link. Fed back
 * through newIntent, that link credits the game once and shows a reward dialog. A copy of the link
 * with a changed amount is then refused. Unity messages are the visible result; the server's
 * request log shows the advertiser registration and the CLIENT_EARN event.
 */
package com.cybeto.sdk.advertiser;

import static localserver.LocalBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.cybeto.gamewall.R;

import com.cybeto.sdk.publisher.DefaultPublisher;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import localserver.LocalBackend;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class RewardedSessionClaimTest {

    @Test
    public void theFirstRunsSessionPointsAreClaimedOnceInThePublisherWithTheFreeRewardDialogAndABadSignatureIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer server = LocalBackend.start(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the publisher is enabled and the advertiser device request has reached the
        // server.
        await(() -> DefaultPublisher.getInstance().isEnabled()
                && server.requests().stream().anyMatch(r -> r.path.equals("/rest/advertiser/v1/devices/")));
        // One second of run time, which the comment below counts as 5 points.
        LocalBackend.runFor(1000);
        // leaving the app ends the first run's session with its 5 points; coming back claims them
        controller.pause().resume();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Removes the claim intent from the started list so later peeks do not see it.
        Intent claim = shadowOf(app).getNextStartedActivity();
        // Compares only scheme and host; the query holds the encoded claim data.
        assertEquals("jetski://claim", claim.getData().buildUpon().clearQuery().toString());
        await(() -> server.requests().stream().anyMatch(r -> r.path.equals("/rest/event/v3/events/") && r.body.contains("\"type\":\"CLIENT_EARN\"")));

        UnityPlayer.messages.clear();
        // Delivers the claim to the same activity; the pause and resume that follow process it.
        controller.newIntent(claim);
        controller.pause().resume();
        await(() -> UnityPlayer.messages.size() > 0);
        // The 5 session points are credited as 10, with the exchange rate 2 applied.
        assertEquals("[GameWall.OnReward(10)]", UnityPlayer.messages.toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("+10", ((TextView) dialog.findViewById(R.id.bee7_dialog_reward_free_text_amount)).getText().toString());
        // The dialog closes itself within 7.5 s of main-looper time.
        ShadowLooper.idleMainLooper(7500, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
        controller.pause().resume();
        // Another resume with the same intent adds no message: the claim is taken once.
        assertEquals(1, UnityPlayer.messages.size());

        String data = claim.getData().getQueryParameter("bee7claimdata");
        // Decodes the claim JSON and raises amount from 5 to 50 without signing it again.
        String tampered = new String(android.util.Base64.decode(data, 0)).replace("\"amount\":5", "\"amount\":50");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jetski://claim?bee7claimdata="
                + Uri.encode(android.util.Base64.encodeToString(tampered.getBytes(), android.util.Base64.NO_WRAP)))));
        controller.pause().resume();
        // Still one message: the altered claim earns nothing.
        assertEquals(1, UnityPlayer.messages.size());
    }
}
