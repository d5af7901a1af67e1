package com.cybeto.sdk.publisher;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Sums how long and how often (times brought to the foreground) each installed app was used since
 * a time, from the platform's usage statistics (empty without the usage access the user grants).
 */
public class AppMetricsHelper {

    private final Context context;
    private PublisherConfiguration.AppMetricsConfig config;
    private final Map<String, Long> installTimes = new HashMap<String, Long>();

    /**
     * The boolean argument is not read.
     */
    public AppMetricsHelper(Context context, boolean unused) {
        this.context = context;
    }

    public void setConfig(PublisherConfiguration.AppMetricsConfig config) {
        this.config = config;
    }

    /**
     * Refreshes the list of installed apps whose use is reported.
     */
    public void checkAppList(PublisherBackendCommunication backendCommunication) {
        // Rebuilt from scratch on each call, so apps removed since the last check drop out;
        // backendCommunication is not read.
        installTimes.clear();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            installTimes.put(info.packageName, info.firstInstallTime);
        }
    }

    public Map<String, Result> prepareContextData(long sinceTs) {
        Map<String, Result> results = new HashMap<String, Result>();
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // Empty until both setConfig and the usage service are there; without a checkAppList call
        // every app is skipped below.
        if (usm == null || config == null) {
            return results;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<String, UsageStats> entry : usm.queryAndAggregateUsageStats(sinceTs, now).entrySet()) {
            Long installed = installTimes.get(entry.getKey());
            if (installed == null || entry.getValue().getTotalTimeInForeground() == 0) {
                continue;
            }
            Result result = new Result();
            // Milliseconds to whole seconds, rounded down: 90500 ms gives 90.
            result.sessionDuration = entry.getValue().getTotalTimeInForeground() / 1000;
            // Whole days since install, rounded down: installed 36 hours ago gives 1.
            result.daysAvailable = (int) ((now - installed) / 86400000L);
            results.put(entry.getKey(), result);
        }
        UsageEvents events = usm.queryEvents(sinceTs, now);
        // One Event object is reused; getNextEvent overwrites it on each turn.
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.getNextEvent(event)) {
            Result result = results.get(event.getPackageName());
            // Events of apps not kept above are skipped, so no Result is created here.
            if (result != null && event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                result.sessionCount++;
            }
        }
        return results;
    }

    /**
     * One app's use: sessions, seconds in the foreground, days since its install.
     */
    public static class Result {
        public int sessionCount;
        public long sessionDuration;
        public int daysAvailable;
    }
}
