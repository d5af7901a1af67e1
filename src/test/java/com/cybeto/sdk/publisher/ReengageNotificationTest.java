package com.cybeto.sdk.publisher;

import static localserver.LocalBackend.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixtenix.talkingtomjetski2.MainActivity;
import com.ixtenix.talkingtomjetski2.R;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import localserver.LocalBackend;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ReengageNotificationTest {

    @Test
    public void configuredNotificationsAreScheduledPostedWhenTheirAlarmFiresAndScheduledAgainAfterBoot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer server = LocalBackend.start(app);
        // a config that names no icon of its own: the notification falls back to the app's icon
        server.serve("/rest/publisher/v4/devices/", new JSONObject(LocalBackend.file(server, "bee7_config.json"))
                .put("notificationAssets", new JSONObject()).toString());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        // The configuration schedules two alarms.
        await(() -> alarms.getScheduledAlarms().size() == 2);

        // Fires the alarm that comes first.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        await(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        // the first day's amount: baseAmount 10 at the exchange rate 2
        assertEquals("Come back for 20 free coins!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With no icon in the assets, the app's own icon is used.
        assertEquals(R.mipmap.icon, notification.getSmallIcon().getResId());
        // its coins, sent to the app in the background, reach the game when the app comes back
        controller.pause().resume();
        await(UnityPlayer.messages, "GameWall.OnReward(20)");

        // a reboot clears the alarms; its broadcast, hours after they were set, sets them again
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // A reboot is imitated by cancelling every alarm.
            alarmManager.cancel(alarm.operation);
        }
        // Seven hours pass before the boot broadcast, and the alarms are still set again.
        ShadowSystemClock.advanceBy(Duration.ofHours(7));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> alarms.getScheduledAlarms().size() == 2);
    }
}
