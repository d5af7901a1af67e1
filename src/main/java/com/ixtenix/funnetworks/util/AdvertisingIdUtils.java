/*
 * Fetches the device's advertising ID info on a background thread and caches it in a static field
 * for later synchronous reads.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.funnetworks.exceptions.NonFatalReporting;

import java.io.IOException;

public class AdvertisingIdUtils {

    public static final String TAG = "com.ixtenix.funnetworks.util.AdvertisingIdUtils";

    /**
     * Volatile so that a value written by the fetch thread is seen by any thread reading it; it
     * stays null until the first fetch succeeds.
     */
    private static volatile AdvertisingIdClient.Info adInfo = null;

    public static void updateAdvertisingId(final Context context) {
        // A new thread is used because getAdvertisingIdInfo blocks and may not run on the main
        // thread; on failure, the earlier cached value, if any, is kept.
        new Thread() {
            @Override
            public void run() {
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException exception) {
                    Logger.warning(TAG, "Unable to get advertising ID, it will not be updated.", exception);
                    NonFatalReporting.postNonFatalException(exception);
                }
            };
        }.start();
    }

    public static AdvertisingIdClient.Info getAdvertisingIdInfo() {
        return adInfo;
    }

    /**
     * <p>Returns the last fetched advertising id, availability of the id depends on the
     * user's settings.</p>
     * @return the advertising id or an empty string if unavailable
     */
    public static String getAdvertisingId() {
        final AdvertisingIdClient.Info advertisingIdInfo = getAdvertisingIdInfo();
        // Returns "" both before any successful fetch and when the user has limited ad tracking.
        if (advertisingIdInfo != null && !advertisingIdInfo.isLimitAdTrackingEnabled()) {
            final String advertisingId = advertisingIdInfo.getId();
            return advertisingId;
        } else {
            return "";
        }
    }
}
