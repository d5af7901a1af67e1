package com.cybeto.sdk.publisher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the re-engage notification alarms that ReengageNotificationManager schedules and posts
 * their notification; after a reboot, which clears alarms, it schedules them again.
 */
public class RewardReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            ReengageNotificationManager.getIt().reScheduleNotifications(context);
        } else if (ReengageNotificationManager.ACTION_REENGAGE_NOTIFICATION.equals(intent.getAction())) {
            ReengageNotificationManager.getIt().createAndFireNotification(context, intent.getExtras());
        }
    }
}
