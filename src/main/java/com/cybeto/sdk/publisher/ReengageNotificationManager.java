/*
 * Schedules and shows reward reminder notifications. scheduleNewNotifications picks a first time a
 * few hours ahead, then one time on each later day at the hour the user most often opens the app.
 * It turns those times into JSON alarm entries with growing reward amounts and arms them with
 * AlarmManager. Arming and cancelling run on one background HandlerThread, and the armed entries
 * are kept in shared preferences so reScheduleNotifications can re-arm them and
 * createAndFireNotification can match an incoming broadcast against them. Per-hour session counts
 * from updatePublisherSessionCnt are cached in memory, persisted as JSON, and decide the peak
 * hour.
 */
package com.cybeto.sdk.publisher;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.service.RewardingServiceReceiver;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getIt; the scheduling entry points are synchronized on it
 * so two scheduling passes cannot interleave their cancel and arm steps.
 */
public class ReengageNotificationManager {

    private final String TAG = getClass().getName();
    /**
     * Used together with the DUMMY_APP tag, so each new reminder replaces the one already shown
     * and clearReengageNotification can remove it by the same tag and id.
     */
    private static final int NOTIFICATION_ID = 43221;

    /**
     * Preferences file holding the reminder sound flag and the per-hour session counts.
     */
    public static final String PREF_RE_NOTIFICATIONS_MANAGER = "bee7ReengageNotificationManager";

    /**
     * Action put on every alarm intent armed by setNewAlarms.
     */
    public static final String ACTION_REENGAGE_NOTIFICATION = "bee7.intent.action.ACTION_REENGAGE_NOTIFICATION";
    public final int oneMinute = 60 * 1000;
    /**
     * Intent extra carrying one alarm entry serialized as JSON; the keys below are the field names
     * inside each entry.
     */
    private static final String KEY_DATA = "com.cybeto.sdk.publisher.data";
    private static final String KEY_APPID = "com.cybeto.sdk.publisher.appId";
    private static final String KEY_COLOR = "com.cybeto.sdk.publisher.color";
    private static final String KEY_ICON = "com.cybeto.sdk.publisher.icon";
    private static final String KEY_SMALL_ICON = "com.cybeto.sdk.publisher.smallIcon";
    private static final String KEY_SOUND = "com.cybeto.sdk.publisher.sound";
    private static final String KEY_RANDOM_TXT = "com.cybeto.sdk.publisher.randomTxt";
    private static final String KEY_WITH_AMOUNT = "com.cybeto.sdk.publisher.withAmount";
    private static final String KEY_AMOUNT = "com.cybeto.sdk.publisher.keyAmount";
    private static final String KEY_REQUEST_CODE = "com.cybeto.sdk.publisher.requestCode";
    private static final String KEY_TIMESTAMP = "com.cybeto.sdk.publisher.timestamp";
    private static final String KEY_RECEIVER = "com.cybeto.sdk.publisher.receiver";
    /**
     * Serves both as the notification tag and as the source field and signature prefix of the
     * reward claim.
     */
    public final String DUMMY_APP = "com.cybeto.dummy.random";

    private static ReengageNotificationManager instance;

    /**
     * Handler bound to the background looper; stays null if thread setup failed, and then
     * removeOldAlarms and setNewAlarms do nothing.
     */
    private Handler executor;

    /**
     * Maps an hour of day as a string ("0" to "23") to how many sessions started in that hour;
     * null until initSessionsMap loads it.
     */
    private Map<String, Integer> sessionsMap;

    /**
     * Creates the instance lazily under the class lock, so only one instance and one worker thread
     * exist per process.
     */
    public static ReengageNotificationManager getIt() {
        synchronized (ReengageNotificationManager.class) {
            if (instance == null) {
                instance = new ReengageNotificationManager();
            }
            return instance;
        }

    }

    private ReengageNotificationManager() {
        try {
            HandlerThread workerThread = new HandlerThread("re_notifications", Process.THREAD_PRIORITY_BACKGROUND);
            workerThread.start();
            // getLooper waits until the started thread has prepared its looper, so the Handler
            // below always gets a live looper.
            Looper looper = workerThread.getLooper();
            executor = new Handler(looper);
        } catch (Throwable e) {
            Logger.debug(TAG, e, "Failed to init executor");
        }

    }

    /**
     * Builds the full schedule: one entry after the first-notification interval, then daily
     * entries at the peak hour, up to getNotificationsLimitDays entries in total. Returns early
     * when the context or configuration is missing or reengagement is disabled.
     */
    public synchronized void scheduleNewNotifications(Context context, PublisherConfiguration publisherConfiguration) {
        if (context == null || publisherConfiguration == null
            || publisherConfiguration.getReengageConfig() == null
            || !publisherConfiguration.getReengageConfig().isEnabled()) {
            Logger.debug(TAG, "RNM: disabled");
            return;
        }

        Logger.debug(TAG, "scheduleNewNotifications");

        // Both cancel and arm work go to the same single-thread handler, so the cancel task runs
        // and clears the stored codes before the new alarms are armed and saved.
        removeOldAlarms(context);

        // Capacity covers the first entry plus the daily entries, including the one extra pass the
        // loop may add.
        List<GregorianCalendar> calendars = new ArrayList<GregorianCalendar>(publisherConfiguration.getReengageConfig().getNotificationsLimitDays() + 1);
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar nextDate;
        int peekHour;
        GregorianCalendar tmpDate;

        //next notification
        now.add(Calendar.MINUTE, getMinuteAdjustment());
        // now was already pushed 1 to 30 random minutes ahead; the first time adds
        // firstNotificationIntervalHours to it and moves it out of night hours when needed.
        nextDate = getNextSuitableTime(now, true, publisherConfiguration.getReengageConfig());
        Logger.debug(TAG, "added next24 {0}", calendarToString(nextDate));
        calendars.add(nextDate);

        peekHour = getPeekHour(context, publisherConfiguration.getReengageConfig());

        // Daily candidates start on nextDate's day at the peak hour, with a fresh random minute
        // and zero seconds.
        tmpDate = (GregorianCalendar)nextDate.clone();
        tmpDate.set(Calendar.HOUR_OF_DAY, peekHour);
        tmpDate.set(Calendar.MINUTE, getMinuteAdjustment());
        tmpDate.set(Calendar.SECOND, 0);

        int limit = publisherConfiguration.getReengageConfig().getNotificationsLimitDays();
        // Runs limit - 1 times, so with nextDate the list holds limit entries. Only the first pass
        // can be skipped, and a skip raises limit by one so one more day is tried. Example: limit
        // 3 and a skipped first day give daily entries for the next two days.
        for (int i = 0; i < limit - 1; i++) {
            GregorianCalendar date = getNextSuitableTime(tmpDate, false, publisherConfiguration.getReengageConfig());

            // Parsed as i == 0 && ((same hour && same day) || before). A first daily candidate
            // that lands in nextDate's hour or earlier than nextDate is dropped, so the list never
            // repeats or precedes the first notification.
            if (i == 0 && (date.get(Calendar.HOUR_OF_DAY) == nextDate.get(Calendar.HOUR_OF_DAY)
                    && date.get(Calendar.DAY_OF_YEAR) == nextDate.get(Calendar.DAY_OF_YEAR)
                    || date.before(nextDate))) {
                Logger.debug(TAG, "skipped first next {0}", calendarToString(date));
                limit = limit + 1;
                tmpDate.add(Calendar.DAY_OF_YEAR, 1);
            } else {
                Logger.debug(TAG, "added nextDate {0}", calendarToString(date));
                calendars.add(date);
                tmpDate.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        // Entries are built synchronously here; only the arming itself is deferred to the worker
        // thread.
        JSONArray alarmData = getAlarmData(context, calendars, publisherConfiguration);
        setNewAlarms(context, alarmData);

    }

    /**
     * Re-arms the stored alarms from their saved entries, but only when the saved timestamp is
     * newer than elapsedRealtime or more than six hours old. A stored value of 0 means nothing was
     * recorded, so nothing is done.
     */
    public synchronized void reScheduleNotifications(Context context) {
        long time = SharedPreferencesHelper.getPendingIntentAlarmsRequestTs(context);

        if (time == 0) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        long sixHours = 1000 * 60 * 60 * 6;
        // elapsedRealtime restarts at boot, so now < time holds after a restart if time came from
        // the same clock. sixHours is 21,600,000 ms.
        if (now < time || now - time > sixHours) {
            Logger.debug(TAG, "reScheduleNotifications {0} {1}", time, now);
            // removeOldAlarms returns the stored array, which is armed again; entries whose
            // timestamp has passed are skipped by setNewAlarms.
            setNewAlarms(context, removeOldAlarms(context));
        }
    }

    /**
     * Cancels every stored alarm on the worker thread, then clears the stored codes. It returns
     * the stored array right away, before cancelling has run, or null when nothing was stored.
     */
    private synchronized JSONArray removeOldAlarms(final Context context) {
        final JSONArray jsonArray = SharedPreferencesHelper.getPendingIntentAlarmsRequestCodes(context);

        if (jsonArray != null
                && jsonArray.length() > 0
                && executor != null) {
            try {
                executor.post(new Runnable() {
                    @Override
                    public void run() {
                        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                long requestCode = jsonObject.getLong(KEY_REQUEST_CODE);
                                // Entries without the flag default to false and are cancelled
                                // against RewardingServiceReceiver; getAlarmData always writes
                                // true.
                                boolean receiver = jsonObject.optBoolean(KEY_RECEIVER, false);
                                Intent intent = new Intent(context, receiver ? RewardReceiver.class : RewardingServiceReceiver.class);
                                // Request codes are stored as JSON numbers and narrowed to int
                                // here, matching the int code used when arming.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
                                alarmManager.cancel(pendingIntent);
                                Logger.debug(TAG, "removeOldAlarms {0}", requestCode);
                            } catch (JSONException e) {
                                Logger.debug(TAG, e, "Can't remove alarm.");
                            }
                        }
                        // Runs after the loop even if some entries failed to parse, so broken
                        // entries are dropped from storage too.
                        SharedPreferencesHelper.clearPendingIntentAlarmsRequestCodes(context);

                    }
                });
            } catch (Throwable e) {
                Logger.debug(TAG, e, "Can't remove alarms.");
            }
        }
        return jsonArray;
    }

    /**
     * Arms one RTC_WAKEUP alarm per entry on the worker thread and then saves the whole array.
     * Does nothing for a null or empty array or a missing executor.
     */
    private synchronized void setNewAlarms(final Context context, final JSONArray jsonArray) {
        if (jsonArray == null
                || jsonArray.length() <= 0
                || executor == null) {
            return;
        }

        try {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                long timestamp = jsonObject.getLong(KEY_TIMESTAMP);

                                // Times already in the past are not armed; this matters when
                                // reScheduleNotifications re-arms an old schedule.
                                if (timestamp < System.currentTimeMillis()) {
                                    continue;
                                }
                                Intent intent = new Intent(context, RewardReceiver.class);
                                intent.setAction(ACTION_REENGAGE_NOTIFICATION);
                                intent.putExtra(KEY_DATA, jsonObject.toString());

                                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching
                                // PendingIntent, so re-arming the same request code carries the
                                // current entry's JSON.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, jsonObject.getInt(KEY_REQUEST_CODE), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                // RTC_WAKEUP uses wall-clock milliseconds, the same base as
                                // calendar.getTimeInMillis in getAlarmData, and wakes the device
                                // when due.
                                alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
                                Logger.debug(TAG, "setNewAlarm {0} {1} {2}", jsonObject.getInt(KEY_REQUEST_CODE), timestamp, jsonObject.getInt(KEY_AMOUNT));
                            } catch (JSONException e) {
                                Logger.debug(TAG, e, "Can't set alarm.");
                            }
                        }
                        // The saved array includes skipped past entries; findScheduledAlarm later
                        // matches incoming broadcasts against this stored copy.
                        SharedPreferencesHelper.savePendingIntentAlarmsRequestCodes(context, jsonArray);
                    } catch (Throwable e) {
                        Logger.debug(TAG, e, "Can't set alarm.");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.debug(TAG, e, "Can't post alarm.");
        }
    }

    /**
     * Turns each scheduled time into a JSON alarm entry with request code, assets, message text
     * and reward amount. Returns an empty array when calendars, the reengage config or the
     * notification assets are missing.
     */
    private JSONArray getAlarmData(Context context, List<GregorianCalendar> calendars, PublisherConfiguration publisherConfiguration) {
        JSONArray jsonArray = new JSONArray();
        if (calendars == null
                || publisherConfiguration == null
                || publisherConfiguration.getReengageConfig() == null
                || publisherConfiguration.getNotificationAssets() == null) {
            return jsonArray;
        }

        int calendarIndex = 0;
        int requestId = 0;
        GregorianCalendar current = null;
        for (GregorianCalendar calendar : calendars) {
            try {
                // calendarIndex selects the reward tier. A second entry on the same day as the
                // previous one, while the index is below 2, reuses the previous tier. Example: the
                // first entry uses tier 0 and the index becomes 1; a same-day second entry drops
                // back to tier 0; a third entry on another day uses tier 1.
                if (current != null
                    && calendarIndex < 2
                    && current.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                    calendarIndex--;
                }

                int rewardAmount = getRewardAmount(calendarIndex,
                    publisherConfiguration.getExchangeRate(), publisherConfiguration.getReengageConfig());

                String randomTxt = getRandomMessageText(publisherConfiguration.getReengageConfig());

                JSONObject jsonObject = new JSONObject();
                // Request codes run 5000, 5001, … in list order; they double as PendingIntent
                // request codes.
                jsonObject.put(KEY_REQUEST_CODE, requestId + 5000);
                jsonObject.put(KEY_APPID, context.getPackageName());
                jsonObject.put(KEY_ICON, publisherConfiguration.getNotificationAssets().getIcon());
                jsonObject.put(KEY_SMALL_ICON, publisherConfiguration.getNotificationAssets().getSmallIcon());
                jsonObject.put(KEY_SOUND, publisherConfiguration.getNotificationAssets().getSound());
                jsonObject.put(KEY_COLOR, publisherConfiguration.getNotificationAssets().getColor());
                jsonObject.put(KEY_RANDOM_TXT, randomTxt);
                jsonObject.put(KEY_WITH_AMOUNT, true);
                jsonObject.put(KEY_AMOUNT, rewardAmount);
                jsonObject.put(KEY_TIMESTAMP, calendar.getTimeInMillis());
                jsonObject.put(KEY_RECEIVER, true);

                jsonArray.put(jsonObject);

                // current advances only after a successful put, so a failed entry is not used for
                // the same-day comparison.
                current = calendar;
            } catch (JSONException e) {
            }

            // requestId advances even for a failed entry, keeping codes tied to list positions.
            // The tier stops growing at 9.
            requestId++;
            if (calendarIndex < 9) {
                calendarIndex++;
            }
        }

        return jsonArray;
    }

    /**
     * Handles an alarm broadcast. It shows the reminder notification, then sends the reward claim
     * for the entry's amount to the entry's package. Returns quietly when the data is missing, no
     * stored alarm matches, or the package has no launcher activity or icon.
     */
    public synchronized void createAndFireNotification(Context context, Bundle bundle) {
        if (context == null || bundle == null || !bundle.containsKey(KEY_DATA)) {
            Logger.debug(TAG, "Failed to create notification, no data");
            return;
        }

        try {
            // Only the stored entry that matches the received request code and timestamp is used,
            // so the notification content comes from what was scheduled.
            JSONObject jsonObject = findScheduledAlarm(context, new JSONObject(bundle.getString(KEY_DATA)));
            if (jsonObject == null) {
                Logger.debug(TAG, "Failed to create notification, no scheduled alarm matches data");
                return;
            }

            Logger.debug(TAG, "createAndFireNotification intent: " + jsonObject.getString(KEY_REQUEST_CODE));

            String packageName = jsonObject.getString(KEY_APPID);
            long when = System.currentTimeMillis();
            String appName = "";
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                Logger.debug(TAG, "Cannot find launcher activity class");
                return;
            }

            int icon, smallIcon = 0;
            int color = 0;
            int sound = 0;
            try {
                // The application icon is the fallback for both icons; an unknown package ends the
                // method here.
                icon = context.getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA).icon;
                smallIcon = icon;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.debug(TAG, e, "Can't load icon");
                return;
            }
            try {
                //check app name
                int r = context.getResources().getIdentifier("app_name", "string", packageName);
                if (r != 0) {
                    appName = context.getResources().getString(r);
                }
                //check sound
                if (jsonObject.getString(KEY_SOUND) != null) {
                    r = context.getResources().getIdentifier(jsonObject.getString(KEY_SOUND), "raw", packageName);
                    if (r != 0) {
                        sound = r;
                    }
                }
                //check icon
                if (jsonObject.getString(KEY_ICON) != null) {
                    r = context.getResources().getIdentifier(jsonObject.getString(KEY_ICON), "drawable", packageName);
                    if (r != 0) {
                        icon = r;
                    }
                }
                // The small icon defaults to the resolved main icon, so one named small icon that
                // is not found still leaves a valid icon.
                smallIcon = icon;
                //check small icon
                if (jsonObject.getString(KEY_SMALL_ICON) != null) {
                    r = context.getResources().getIdentifier(jsonObject.getString(KEY_SMALL_ICON), "drawable", packageName);
                    if (r != 0) {
                        smallIcon = r;
                    } else {
                        smallIcon = icon;
                    }
                }
                //check color
                if (jsonObject.getString(KEY_COLOR) != null) {
                    r = context.getResources().getIdentifier(jsonObject.getString(KEY_COLOR), "color", packageName);
                    if (r != 0) {
                        color = context.getResources().getColor(r);
                    }
                }
            } catch (Exception e) {
                Logger.debug(TAG, e, "Failed to get resources");
            }

            if (icon == 0) {
                Logger.debug(TAG, "Can't find icon");
                return;
            }

            boolean soundEnabled = getRemindersSoundEnabled(context);

            Uri defaultSound = null;
            // A custom sound is used only when reminder sounds are enabled and the raw resource
            // was found. With sounds disabled, sound stays nonzero but defaultSound stays null, so
            // the branch below picks lights only and the notification is silent.
            if (soundEnabled && sound > 0) {
                try {
                    defaultSound = Uri.parse("android.resource://" + packageName + "/raw/" + jsonObject.getString(KEY_SOUND));
                } catch (Exception e) {
                    Logger.debug(TAG, e, "Failed to get custom notification sound");
                    sound = 0;
                }

            }
            // Keeps the low 28 bits of the current time, which gives a non-negative int request
            // code that differs between firings.
            int test = (int)(System.currentTimeMillis() & 0xfffffffL);

            PendingIntent contentIntent = PendingIntent.getActivity(context, test, launchIntent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // From API 21 the main icon is used as the small icon; older versions use the separate
            // small icon and get the main icon as the large icon below.
            builder.setSmallIcon(Build.VERSION.SDK_INT >= 21 ? icon : smallIcon);
            builder.setWhen(when);
            // A resolved custom sound replaces the default sound, so only default lights are
            // requested then.
            if (sound != 0) {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
            } else {
                if (soundEnabled) {
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                } else {
                    builder.setDefaults(Notification.DEFAULT_LIGHTS);
                }
            }
            builder.setAutoCancel(true);
            try {

                // Catches NoSuchMethodError, where the method is not available at runtime, and
                // logs it instead of failing.
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);

            } catch (NoSuchMethodError e) {
                Logger.debug(TAG, e, "Failed call to setVisibility");
            }

            if (color != 0) {
                builder.setColor(color);
            }

            if (defaultSound != null) {
                builder.setSound(defaultSound);
            }
            builder.setContentIntent(contentIntent);

            String randomTxt = jsonObject.getString(KEY_RANDOM_TXT);
            boolean withAmount = jsonObject.getBoolean(KEY_WITH_AMOUNT);
            int amount = jsonObject.getInt(KEY_AMOUNT);

            String customNotification;

            // MessageFormat fills {0} with the amount, for example "Get {0} coins" with 30 becomes
            // "Get 30 coins". Larger amounts get locale grouping, such as 1,200.
            if (withAmount
                    && amount > 0) {
                customNotification = MessageFormat.format(randomTxt, amount);
            } else {
                customNotification = randomTxt;
            }

            builder.setTicker(customNotification);
            // The title is the package's app_name string when found; otherwise the message also
            // serves as the title.
            if (Utils.hasText(appName)) {
                builder.setContentTitle(appName);
            } else {
                builder.setContentTitle(customNotification);
            }
            builder.setContentText(customNotification);
            if (Build.VERSION.SDK_INT < 21) {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
            }

            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = builder.build();

            notification.flags |= Notification.FLAG_SHOW_LIGHTS;

            manager.cancel(NOTIFICATION_ID);
            Logger.debug(TAG, "createAndFireNotification notify");
            // The tagged post replaces any reminder already shown under the same tag and id. The
            // reward broadcast follows only after a successful post.
            manager.notify(DUMMY_APP, NOTIFICATION_ID, notification);

            //fire reward;
            sendBackgroundReward(context, packageName, amount);
        } catch (JSONException e) {
            Logger.debug(TAG, e, "Can't remove alarm.");
        }
    }

    /**
     * Returns the stored entry whose request code and timestamp both equal the received ones, or
     * null. Missing fields default to -1 on the received side and -2 on the stored side, so absent
     * values never match each other.
     */
    private JSONObject findScheduledAlarm(Context context, JSONObject received) {
        JSONArray scheduled = SharedPreferencesHelper.getPendingIntentAlarmsRequestCodes(context);
        if (scheduled == null) {
            return null;
        }
        long requestCode = received.optLong(KEY_REQUEST_CODE, -1);
        long timestamp = received.optLong(KEY_TIMESTAMP, -1);
        for (int i = 0; i < scheduled.length(); i++) {
            JSONObject item = scheduled.optJSONObject(i);
            if (item != null
                    && item.optLong(KEY_REQUEST_CODE, -2) == requestCode
                    && item.optLong(KEY_TIMESTAMP, -2) == timestamp) {
                return item;
            }
        }
        return null;
    }

    /**
     * Removes the reminder posted by createAndFireNotification, using the same tag and id.
     */
    public void clearReengageNotification(Context context) {
        try {
            Logger.debug(TAG, "Clear notification");
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(DUMMY_APP, NOTIFICATION_ID);
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to clear notification");
        }

    }

    public void setRemindersSoundEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREF_RE_NOTIFICATIONS_MANAGER, Context.MODE_PRIVATE).edit()
                .putBoolean("soundEnabled", enabled)
                .apply();
    }

    /**
     * Reminder sounds are on unless setRemindersSoundEnabled stored false.
     */
    public boolean getRemindersSoundEnabled(Context context) {
        return context.getSharedPreferences(PREF_RE_NOTIFICATIONS_MANAGER, Context.MODE_PRIVATE)
                .getBoolean("soundEnabled", true);
    }

    /**
     * The requestId parameter receives the tier index from getAlarmData. Amount = base + index ×
     * factor × base, scaled by the exchange rate and truncated. Example: base 10, factor 0.5,
     * index 2 gives 20; a rate of 1.5 gives 30.
     */
    private int getRewardAmount(int requestId, float exchangeRate, PublisherConfiguration.ReengageConfig reengageConfig) {
        double res = reengageConfig.getBaseAmount() + requestId * reengageConfig.getAdjustmentFactor() * reengageConfig.getBaseAmount();

        return (int)(exchangeRate * res);
    }

    /**
     * Picks one of the localized messages at random and returns it in the device language, else
     * English, else an empty string.
     */
    private String getRandomMessageText(PublisherConfiguration.ReengageConfig reengageConfig) {
        int size = reengageConfig.getL10Messages().size();
        if (size == 0) {
            Logger.debug(TAG, "Missing re notification texts");
            return "";
        }

        double l = Math.random() * size;
        //we add 1 because our map keys from 1...x => 1, 2 ,3, 4 ...
        int index = (int) (l + 1);
        if (reengageConfig.getL10Messages() != null
                && reengageConfig.getL10Messages().containsKey("notification" + index)) {
            Map<String, String> map = reengageConfig.getL10Messages().get("notification" + index);
            if (map.containsKey(Locale.getDefault().getLanguage())) {
                return map.get(Locale.getDefault().getLanguage());
            } else if (map.containsKey("en")) {
                return map.get("en");
            }
        }
        Logger.debug(TAG, "Failed to find notification text");
        return "";
    }

    private void sendBackgroundReward(Context context, String distributor, long points) {

        String action = "com.cybeto.action.REWARD";

        if(context == null || TextUtils.isEmpty(distributor)) {
            return;
        }
        Logger.debug(TAG, "sending background reward points: " + points);
        try {
            long timeStamp = System.currentTimeMillis();
            // The signature is taken over the concatenation of source, package, timestamp and
            // points, in that order, so a receiver must rebuild the same string to check it.
            String signatureData = DUMMY_APP + distributor + String.valueOf(timeStamp) + points;
            String signature = Utils.encodeWithAlgorithm(Utils.EncodingAlgorithm.SHA1, signatureData);
            JSONObject claimData = new JSONObject();
            claimData.put("source", DUMMY_APP);
            claimData.put("timestamp", timeStamp);
            claimData.put("amount", points);
            claimData.put("signature", signature);
            claimData.put("hidden", true);
            claimData.put("filterByMax", true);

            String claimDataEncoded = Utils.encodeToBase64(claimData.toString());

            String queryString = "bee7claimdata=" + claimDataEncoded;
            String scheme = distributor + "://publisher";
            String claimUri = scheme + "?" + queryString;

            Intent intent = new Intent();
            // setPackage limits delivery to receivers in that package; here it is the package
            // stored in the alarm entry, which getAlarmData sets to this app's own package.
            intent.setPackage(distributor);
            intent.setAction(action);
            intent.putExtra("claimData", claimUri);

            context.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to send background reward");
        }
    }

    /**
     * Loads the session counts from preferences once per process; later calls use the in-memory
     * map.
     */
    private void initSessionsMap(Context context) {
        if (context == null) {
            return;
        }
        if (sessionsMap == null) {
            parseSessions(context.getSharedPreferences(PREF_RE_NOTIFICATIONS_MANAGER, Utils.getMultiProcessPrefMode())
                    .getString("sessions", ""));
        }
    }

    /**
     * Rebuilds the map from a JSON object of hour to count. Empty text gives an empty map, and a
     * parse failure keeps whatever keys were read before it.
     */
    private void parseSessions(String jsonString) {
        sessionsMap = new HashMap<String, Integer>(24);

        if (Utils.hasText(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    sessionsMap.put(key, jsonObject.getInt(key));
                }
            } catch (Exception e) {
                Logger.debug(TAG, "Failed to parse sessions json");
            }
        }
    }

    /**
     * Adds one session to the current hour and writes the whole map back. commit writes
     * synchronously, so the counts are on disk when this returns.
     */
    public void updatePublisherSessionCnt(Context context) {
        if (context == null) {
            return;
        }
        initSessionsMap(context);

        GregorianCalendar now = new GregorianCalendar();
        int hour = now.get(Calendar.HOUR_OF_DAY);

        int cnt = 1;
        if (sessionsMap.containsKey(String.valueOf(hour))) {
            cnt = sessionsMap.get(String.valueOf(hour));
            cnt = cnt + 1;
        }
        sessionsMap.put(String.valueOf(hour), cnt);
        try {
            JSONObject json = new JSONObject(sessionsMap);
            context.getSharedPreferences(PREF_RE_NOTIFICATIONS_MANAGER, Utils.getMultiProcessPrefMode())
                    .edit()
                    .putString("sessions", json.toString())
                    .commit();
            Logger.debug(TAG, "updatePublisherSessionCnt dump {0}", json.toString());
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to store sessions");
        }
    }

    /**
     * Returns the hour with the most recorded sessions if it lies in the daytime window
     * [nightEndHour, nightStartHour); otherwise, or with no data, returns the configured peak
     * hour.
     */
    private int getPeekHour(Context context, PublisherConfiguration.ReengageConfig reengageConfig) {
        initSessionsMap(context);

        int peekHour = reengageConfig.getPeekHour();
        if (sessionsMap.isEmpty()) {
            return peekHour;
        }

        int cnt = 0;
        int tmpHour = -1;

        for (Map.Entry<String, Integer> entry : sessionsMap.entrySet()) {
            if (entry.getValue() > cnt) {
                cnt = entry.getValue();
                tmpHour = Integer.valueOf(entry.getKey());
            } else if (entry.getValue() == cnt) {
                int hour = Integer.valueOf(entry.getKey());
                if (hour < tmpHour) {
                    tmpHour = hour;
                }
            }
        }

        if (tmpHour != -1
                && (tmpHour >= reengageConfig.getNightEndHour()
                && tmpHour < reengageConfig.getNightStartHour())) {
            return tmpHour;
        }

        return peekHour;
    }

    private int getHour() {
        GregorianCalendar now = new GregorianCalendar();
        return now.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Math.random × 30 + 1 lies in [1, 31), so the result is 1 to 30 minutes.
     */
    private int getMinuteAdjustment() {
        double l = Math.random();
        int a = (int)(l * 30 + 1);

        return a;

    }

    /**
     * For the first date, adds the first-notification interval before checking. Any time in
     * [nightEndHour, nightStartHour) is kept as is; other times go through resolveNightTimeDate.
     * Minutes and seconds are carried through unchanged.
     */
    private GregorianCalendar getNextSuitableTime(GregorianCalendar fromDate, boolean firstDate, PublisherConfiguration.ReengageConfig reengageConfig) {
        Logger.debug(TAG, "getNextSuitableTime {0} {1}", calendarToString(fromDate), firstDate);
        GregorianCalendar res;
        if (firstDate) {
            GregorianCalendar tmpDate = (GregorianCalendar)fromDate.clone();
            tmpDate.add(Calendar.HOUR_OF_DAY, reengageConfig.getFirstNotificationIntervalHours());
            int hour = tmpDate.get(Calendar.HOUR_OF_DAY);
            if (hour >= reengageConfig.getNightEndHour() && hour < reengageConfig.getNightStartHour()) {
                res = tmpDate;
            } else {
                res = resolveNightTimeDate(tmpDate, reengageConfig);
            }
        } else {
            GregorianCalendar tmpDate = (GregorianCalendar)fromDate.clone();

            int hour = tmpDate.get(Calendar.HOUR_OF_DAY);
            if (hour >= reengageConfig.getNightEndHour() && hour < reengageConfig.getNightStartHour()) {
                res = tmpDate;
            } else {
                res = resolveNightTimeDate(tmpDate, reengageConfig);
            }
        }
        return res;
    }

    /**
     * Moves the time by whole hours to the configured peak hour and keeps the minutes. With peak
     * 19 and interval 4: hour 17 gives diff 2, which is under 4, so 19:00 the same day. Hour 2
     * gives diff 17, and 17 - 24 = -7 gives 19:00 the previous day. Hour 23 gives -4, which is
     * 19:00 the same day, earlier than the input. The first branch's formula simplifies back to
     * peek - hour.
     */
    private GregorianCalendar resolveNightTimeDate(GregorianCalendar fromDate, PublisherConfiguration.ReengageConfig reengageConfig) {
        Logger.debug(TAG, "resolveNightTimeDate {0}", calendarToString(fromDate));
        GregorianCalendar res;

        int hour = fromDate.get(Calendar.HOUR_OF_DAY);
        int diff = reengageConfig.getPeekHour() - hour;

        if (diff > 0) { //peek the same day
            if (diff < reengageConfig.getPeekHourInterval()) {
                //multiple notification in same day, skip next day
                diff = -1 * ((24 - reengageConfig.getPeekHour()) + hour) + 24;
            } else {
                //between hours
                diff = -1 * ((24 - reengageConfig.getPeekHour()) + hour);
            }
        }

        res = (GregorianCalendar)fromDate.clone();

        res.add(Calendar.HOUR_OF_DAY, diff);
        Logger.debug(TAG, "resolveNightTimeDate returns {0}", calendarToString(res));
        return res;
    }

    /**
     * Calendar months are zero-based, hence the +1. Fields are printed without zero padding.
     */
    private String calendarToString(GregorianCalendar calendar) {
        if (calendar == null) {
            return "";
        }
        return String.format("%d-%d-%d:%d-%d", calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }
}
