package com.cybeto.sdk.publisher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cybeto.sdk.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the re-engage notification alarms that ReengageNotificationManager schedules and posts
 * their notification; after a reboot, which clears alarms, it schedules them again. It also takes
 * the rewards sent to this app in the background (com.cybeto.action.REWARD with a claim URI), kept
 * as pending rewards until the publisher claims them, and the promo data other apps send with it.
 */
public class RewardReceiver extends BroadcastReceiver {

    public static final String ACTION_REWARD = "com.cybeto.action.REWARD";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms do not survive a reboot, so the re-engage notifications are scheduled again once
        // boot completes.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            ReengageNotificationManager.getIt().reScheduleNotifications(context);
        } else if (ReengageNotificationManager.ACTION_REENGAGE_NOTIFICATION.equals(intent.getAction())) {
            ReengageNotificationManager.getIt().createAndFireNotification(context, intent.getExtras());
        } else if (ACTION_REWARD.equals(intent.getAction())) {
            if (intent.hasExtra("claimData")) {
                // The claim data string is the key and the receive time the value, so a reward
                // delivered twice stays one entry with the later time. Mode 0 is private, and
                // commit writes before onReceive returns.
                context.getSharedPreferences("pendingRewards", 0).edit()
                        .putLong(intent.getStringExtra("claimData"), System.currentTimeMillis()).commit();
            }
            if (intent.hasExtra("promoData")) {
                // Promo data that fails to parse is logged and dropped, while claim data from the
                // same intent is already stored.
                try {
                    PromoHelper.updatePromoData(context, new JSONObject(intent.getStringExtra("promoData")));
                } catch (JSONException e) {
                    Logger.debug("RewardReceiver", e, "Invalid promo data");
                }
            }
        }
    }
}
