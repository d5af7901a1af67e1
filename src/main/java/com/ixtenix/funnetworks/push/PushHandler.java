/*
 * Bridges the push service and the system notification bar. subscribe and unsubscribe hand the
 * same callback to the push service, which reports the registration id on the EventBus. onMessage
 * appends the message text to a list kept in shared preferences, then posts one notification that
 * always uses the same id, so each message replaces the last one and the inbox style lists every
 * kept text. clearExpandedNotifications empties that list and removes the notification, so the
 * next message starts a fresh list.
 */
package com.ixtenix.funnetworks.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.event.EventBus;

import pushservice.PushService;

/**
 * Registers the app with the push service and reports the subscription on the EventBus (-900
 * subscribed, -901 not subscribed). Posts the notification of a push or local message: the texts
 * of the messages not yet cleared are kept, and the expanded notification lists them all.
 */
public class PushHandler {
    private static final String TAG = "PushHandler";
    private static final int NOTIFICATION_ID = 1;
    private static final String PREFS = "PushHandler";
    private static final String EXPANDED_TEXTS = "expandedTexts";

    /**
     * One shared callback object, so unregister is handed the same instance that register was.
     */
    private static final PushService.Callback REGISTRATION = new PushService.Callback() {
        @Override
        public void onRegistration(String registrationId) {
            Logger.debug(TAG, "Push registration: %s", registrationId);
            // A null registration id means the app is not subscribed, so -901 is fired with null
            // as its data.
            EventBus.getInstance().fireEvent(registrationId != null ? -900 : -901, registrationId);
        }
    };

    public static void subscribe(Context context) {
        PushService.register(context, REGISTRATION);
    }

    public static void unsubscribe(Context context) {
        PushService.unregister(context, REGISTRATION);
    }

    /**
     * Extras: "short" and "long" texts, "channelID", "sound" (a raw resource, or none for a silent
     * channel), "icon" (a drawable name), "group", and buttons "button1"/"action1"/"icon1" and
     * "button2"/"action2"/"icon2". Tapping opens the app with the message's extras; a button adds
     * its "action".
     */
    public static void onMessage(Context context, Intent intent, boolean local) {
        String text = intent.getStringExtra("long");
        Logger.debug(TAG, "%s message: %s", local ? "Local" : "Push", text);

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String texts = prefs.getString(EXPANDED_TEXTS, null);
        // The texts are joined with newlines; the first message after a clear is stored alone. A
        // text that holds a newline becomes several inbox lines.
        texts = texts == null ? text : texts + "\n" + text;
        prefs.edit().putString(EXPANDED_TEXTS, texts).apply();
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        // The line count also becomes the notification's number; for example, three kept texts
        // give three lines and the number 3.
        String[] lines = texts.split("\n");
        for (String line : lines) {
            style.addLine(line);
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = intent.getStringExtra("channelID");
        String sound = intent.getStringExtra("sound");
        Uri soundUri = sound == null ? null
                : Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound.replace(".wav", ""));
        // A channel is created only the first time its id is seen; on Android O and later a
        // channel's sound and importance can't be changed once it exists, so later messages keep
        // the first message's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId,
                    sound != null ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);
            channel.setSound(soundUri, null);
            notificationManager.createNotificationChannel(channel);
        }

        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Every extra of the message is copied, so the app can tell on launch which message was
        // tapped.
        open.putExtras(intent);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(intent.getStringExtra("short"))
                .setSmallIcon(drawable(context, intent.getStringExtra("icon")))
                .setColor(context.getResources().getColor(R.color.lollipop_notification_color))
                .setStyle(style)
                .setNumber(lines.length)
                .setGroup(intent.getStringExtra("group"))
                .setSound(soundUri)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Buttons 1 and 2 use request codes 1 and 2, so their pending intents don't match or
        // overwrite the content intent, which uses 0, even though their intents differ only in
        // extras.
        for (int button = 1; button <= 2; button++) {
            String label = intent.getStringExtra("button" + button);
            if (label != null) {
                Intent action = new Intent(open).putExtra("action", intent.getStringExtra("action" + button));
                builder.addAction(drawable(context, intent.getStringExtra("icon" + button)), label,
                        PendingIntent.getActivity(context, button, action,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /** Forgets the texts the expanded notification lists and removes it. */
    public static void clearExpandedNotifications(Context context) {
        // Once the stored texts are removed, the next message starts a new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(EXPANDED_TEXTS).apply();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private static int drawable(Context context, String name) {
        // getIdentifier returns 0 for a name that has no drawable, and a null name gets 0 here
        // too; in both cases the app icon is used.
        int id = name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id != 0 ? id : R.drawable.icon;
    }
}
