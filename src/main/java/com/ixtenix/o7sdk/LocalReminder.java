/*
 * Schedules local reminders with AlarmManager and shows them when the alarm fires. Each reminder's
 * fields live in the "prefs" preferences under keys ending in a sequential id, and "reminderId"
 * holds the next free id. setReminder stores the fields and calls setAlarm, which arms a broadcast
 * back to this receiver and advances the counter. onReceive reads the fields for the id in the
 * broadcast and passes them on as extras to PushHandler.onMessage; clearReminders wipes every id
 * below the counter and resets it to 0.
 */
package com.ixtenix.o7sdk;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;

import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.util.Logger;

public class LocalReminder extends BroadcastReceiver{
	@Override
	public void onReceive(Context ctx, final Intent intent){
		// A broadcast without extras is ignored; a missing "id" extra reads as 0.
		Bundle b = intent.getExtras();
		if(b == null) return;
		int id = intent.getExtras().getInt("id");;
		SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		// Keys are the field name plus the id, e.g. id 3 gives "reminderText3"; they must match
		// those written in setReminder and cleared in clearReminders.
		String text = prefs.getString("reminderText" + id, null);
		String sound = prefs.getString("reminderSound" + id, null);
		String icon = prefs.getString("reminderIcon" + id, null);
		String altId = prefs.getString("reminderAltId" + id, null);
		String group = prefs.getString("reminderGroup" + id, null);

		// 0 is the default and means the reminder never expires.
		long expTs = prefs.getLong("reminderExpTs" + id, 0);
		String button1 = prefs.getString("reminder1Button" + id, null);
		String action1 = prefs.getString("reminder1Action" + id, null);
		String icon1 = prefs.getString("reminder1Icon" + id, null);
		String button2 = prefs.getString("reminder2Button" + id, null);
		String action2 = prefs.getString("reminder2Action" + id, null);
		String icon2 = prefs.getString("reminder2Icon" + id, null);

		// Text is null when the reminder was never stored or was cleared by clearReminders, which
		// writes null and so removes the key.
		if (text == null) {
			return;
		}

		// If reminder has an expired timestamp, skip showing the notification
		if(expTs != 0 && System.currentTimeMillis() > expTs){
			// For example, expTs 1000 with the clock at 1001 skips the reminder.
			Logger.debug("LocalReminder", "Will not show notification for expired reminder: %s", altId);
			return;
		}

		// The same text goes into both the short and the long extra.
		Intent localIntent = new Intent();
        localIntent.putExtra("short", text);
		localIntent.putExtra("long", text);
		// A reminder with a sound uses channel "default"; one without gets channel "notification"
		// and no sound extra.
		if(sound != null){
            localIntent.putExtra("sound", sound);
            localIntent.putExtra("channelID", "default");
        }

        else{
            localIntent.putExtra("channelID", "notification");
        }

		localIntent.putExtra("icon", icon);
		localIntent.putExtra("altId", altId);
		localIntent.putExtra("group", group);
		localIntent.putExtra("reminder", true);

		localIntent.putExtra("button1", button1);
		localIntent.putExtra("action1", action1);
		localIntent.putExtra("icon1", icon1);
		localIntent.putExtra("button2", button2);
		localIntent.putExtra("action2", action2);
		localIntent.putExtra("icon2", icon2);

        // Showing the notification is left to PushHandler.onMessage; this receiver only assembles
        // the extras.
        PushHandler.onMessage(ctx, localIntent, true);
	}

    /**
     * Shortest form: the six button fields are passed as null.
     */
    public static void setReminder(Context ctx, String text, long timestamp, String sound, String noticonIcon, String altId, String group){
        setReminder(ctx, text, timestamp, sound, noticonIcon, altId, group, null, null, null, null, null, null);
    }

    /**
     * Passes expiry 0, which onReceive treats as never expiring.
     */
    public static void setReminder(Context ctx, String text, long timestamp, String sound, String noticonIcon,
                                   String altId, String group, String button1, String action1, String icon1, String button2, String action2, String icon2){
        setReminder(ctx, text, timestamp, 0, sound, noticonIcon, altId, group, button1, action1, icon1, button2, action2, icon2);
    }

    /**
     * Takes the next id from the counter, stores every field under it and arms its alarm. For
     * example, with counter 5 the keys end in "5", the alarm uses id 5 and the counter becomes 6.
     */
    public static void setReminder(Context ctx, String text, long timestamp, long expiryTs, String sound, String noticonIcon,
                                   String altId, String group, String button1, String action1, String icon1, String button2, String action2, String icon2){
        Logger.debug("setReminder", "%s, %d, %s, %s", text, timestamp, sound, noticonIcon);

        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        int reminderId = prefs.getInt("reminderId", 0);
        Editor editor = prefs.edit();
        editor.putString("reminderText" + reminderId, text);
        editor.putString("reminderSound" + reminderId, sound);
        editor.putString("reminderIcon" + reminderId, noticonIcon);
        editor.putString("reminderAltId" + reminderId, altId);
        editor.putString("reminderGroup" + reminderId, group);
        // adding 500ms to the reminder timestamp
        editor.putLong("reminderTs" + reminderId, 500 + timestamp);
        editor.putLong("reminderExpTs" + reminderId, expiryTs);
        editor.putString("reminder1Button" + reminderId, button1);
        editor.putString("reminder1Action" + reminderId, action1);
        editor.putString("reminder1Icon" + reminderId, icon1);
        editor.putString("reminder2Button" + reminderId, button2);
        editor.putString("reminder2Action" + reminderId, action2);
        editor.putString("reminder2Icon" + reminderId, icon2);
        // apply updates the in-memory preferences at once, so setAlarm below already reads the new
        // timestamp even before the disk write finishes.
        editor.apply();

        // Must come after the fields are written, because setAlarm reads "reminderTs" back from
        // preferences.
        setAlarm(ctx, reminderId, true);
    }

    /**
     * Arms the alarm for one stored reminder. The id is both the PendingIntent request code and
     * the "id" extra, so each reminder has its own alarm, and rebuilding the same intent matches
     * it for cancel.
     */
    public static void setAlarm(Context ctx, int reminderId, boolean newAlarm){
        Logger.debug("setReminder", "setAlarm");
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        long reminderTime = prefs.getLong("reminderTs" + reminderId, 0);
        // A timestamp of 0 means the reminder is missing or cleared, so nothing is armed.
        if(reminderTime == 0) return;

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(ctx, LocalReminder.class);
        intent.putExtra("id", reminderId);
        PendingIntent operation = PendingIntent.getBroadcast(ctx, reminderId, intent, PendingIntent.FLAG_IMMUTABLE);
        // Cancels any existing alarm for this id first, so arming again replaces it instead of
        // adding a second one.
        am.cancel(operation);
        // For a new reminder the alarm is armed regardless of time, and the counter is set to
        // reminderId + 1 rather than incremented, so this path expects reminderId to equal the
        // current counter.
        if(newAlarm){
            setAlarmPerAndroidVersion(am, AlarmManager.RTC_WAKEUP, reminderTime, operation);

            Editor editor = prefs.edit();
            editor.putInt("reminderId", reminderId + 1);
            editor.apply();
        }
        else if(reminderTime > System.currentTimeMillis()){
            setAlarmPerAndroidVersion(am, AlarmManager.RTC_WAKEUP, reminderTime, operation);
        }
    }

    /**
     * Picks the alarm call by API level: setExactAndAllowWhileIdle from M, setExact from Lollipop,
     * plain set below. A NullPointerException is logged as a warning instead of crashing.
     */
    private static void setAlarmPerAndroidVersion(AlarmManager am, int type, long triggerAtMillis, PendingIntent operation) {
        Logger.debug("setReminder", "setAlarmPerAndroidVersion");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                am.setExact(type, triggerAtMillis, operation);
            } else {
                am.set(type, triggerAtMillis, operation);
            }
        }catch (NullPointerException e){
            Logger.warning("setAlarm", "Unable to set Alarm", e);
        }
    }

    /**
     * Removes shown notifications, cancels every armed alarm and deletes all stored reminder
     * fields.
     */
    public static void clearReminders(Context ctx){
        NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        //Clearing notifications, try catch to avoid crash
        try {
            // Any exception from cancelAll is swallowed so clearing still continues.
            nm.cancelAll();
        } catch (Exception e) { }

        PushHandler.clearExpandedNotifications(ctx); // try to clear expanded notifications
        SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        int reminderId = prefs.getInt("reminderId", 0);
        // Walks every id handed out so far, e.g. counter 3 gives ids 0, 1 and 2.
        for(int id = 0; id < reminderId; id++){
            editor.putString("reminderText" + id, null);
            editor.putString("reminderSound" + id, null);
            editor.putString("reminderIcon" + id, null);
            editor.putString("reminderAltId" + id, null);
            editor.putString("reminderGroup" + id, null);
            // A timestamp of 0 makes setAlarm skip this id later.
            editor.putLong("reminderTs" + id, 0);
            editor.putLong("reminderExpTs" + id, 0);
            editor.putString("reminder1Button" + id, null);
            editor.putString("reminder1Action" + id, null);
            editor.putString("reminder1Icon" + id, null);
            editor.putString("reminder2Button" + id, null);
            editor.putString("reminder2Action" + id, null);
            editor.putString("reminder2Icon" + id, null);

            Intent intent = new Intent(ctx, LocalReminder.class);
            intent.putExtra("id", id);
            // Built exactly as in setAlarm, same request code and "id" extra, so cancel matches
            // that alarm.
            PendingIntent operation = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_IMMUTABLE);
            am.cancel(operation);
        }
        // Resetting the counter makes the next reminder reuse id 0.
        editor.putInt("reminderId", 0);
        editor.apply();
    }
}
