/*
 * Drives the push-notification flow of the main activity under Robolectric. It covers subscribing
 * and unsubscribing through PHC with its wait overlay and game messages. It covers local reminders
 * scheduled on the alarm manager and posted when their alarm fires. It also covers game
 * notifications built by a broadcast receiver, whose tap reopens the main activity. Each test
 * starts the local backend and a fresh activity, and results posted to the main looper are only
 * seen after idling it.
 */
package com.ixtenix.funnetworks.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.ixtenix.o7sdk.LocalReminder;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.ixtenix.talkingtomjetski2.R;
import com.unity3d.player.UnityPlayer;
import com.welletec.notifications.Receiver;
import com.welletec.o7bridge.PHC;

import localserver.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MainActivity activity;
    private ShadowNotificationManager notifications;

    @Before
    public void start() throws Exception {
        LocalBackend.start(RuntimeEnvironment.getApplication());
        // The game messages live in a static list that outlives a test, so it is emptied before
        // the activity starts and each test sees only its own messages.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    private static List<String> messages() {
        return LocalBackend.copy(UnityPlayer.messages);
    }

    @Test
    public void subscriptionResultReachesTheGameAndHidesTheWaitOverlay() {
        PHC.setMonitor("Game");
        PHC.subscribeToPushNotifications();
        // Back while the first subscription waits removes the overlay without finishing the
        // activity.
        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.phc_wait_overlay));
        assertFalse(activity.isFinishing());
        PHC.subscribeToPushNotifications();
        assertNotNull(activity.findViewById(R.id.phc_wait_overlay));
        // Idling the main looper delivers the subscription result, which removes the overlay and
        // sends one update message to the monitor set above.
        ShadowLooper.idleMainLooper();
        assertNull(activity.findViewById(R.id.phc_wait_overlay));
        assertEquals(Arrays.asList("Game.PushUpdate()"), messages());
        // Each expected value keeps 2 in the lowest two bits and a count above them: 1 << 2 | 2 is
        // 6, and the next call expects 2 << 2 | 2, which is 10.
        assertEquals(1 << 2 | 2, PHC.update());
        assertEquals(2 << 2 | 2, PHC.update());

        PHC.unsubscribeToPushNotifications();
        assertNotNull(activity.findViewById(R.id.phc_wait_overlay));
        ShadowLooper.idleMainLooper();
        assertNull(activity.findViewById(R.id.phc_wait_overlay));
        assertEquals(2, messages().size());
        // After unsubscribing the count part is zero, so 0 << 2 | 2 leaves just 2.
        assertEquals(0 << 2 | 2, PHC.update());
    }

    @Test
    public void reminderIsPostedWhenItsAlarmFiresAndClearingCancelsThem() {
        long now = System.currentTimeMillis();
        LocalReminder.setReminder(activity, "Come back!", now + 60000, "tf_notification", null, "r1", "reminders");
        LocalReminder.setReminder(activity, "Later", now + 120000, null, null, "r2", "reminders");
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Fires the first scheduled alarm, taken here to be the 60-second reminder r1, then idles
        // so the posting runs.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        ShadowLooper.idleMainLooper();
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Come back!", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The channel expected is "default", not the "reminders" argument given when scheduling.
        assertEquals("default", notification.getChannelId());

        LocalReminder.clearReminders(activity);
        // Clearing cancels the still pending r2 alarm and removes the notification already posted.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void gameNotificationTapOpensTheMainActivityWithTheGamesTagAndId() throws Exception {
        // Two notifications with different ids, tags and game ids are sent, so each tap below must
        // carry its own extras rather than the other one's.
        for (int id = 1; id <= 2; id++) {
            activity.sendBroadcast(new Intent(activity, Receiver.class)
                    .putExtra(Receiver.ID_EXTRA, id)
                    .putExtra(Receiver.TITLE_EXTRA, "Race " + id)
                    .putExtra(Receiver.TEXT_EXTRA, "Ready?")
                    .putExtra(Receiver.GAME_DEFINED_TAG_EXTRA, "race" + id)
                    .putExtra(Receiver.GAME_DEFINED_ID_EXTRA, 10 + id));
        }
        ShadowLooper.idleMainLooper();
        for (int id = 1; id <= 2; id++) {
            Notification notification = notifications.getNotification(id);
            assertEquals("Race " + id, notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            notification.contentIntent.send();
            // Each call takes the next started intent off the queue, so every pass sees the start
            // caused by its own tap.
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("race" + id, started.getStringExtra(Receiver.GAME_DEFINED_TAG_EXTRA));
            assertEquals(10 + id, started.getIntExtra(Receiver.GAME_DEFINED_ID_EXTRA, 0));
        }
    }
}
