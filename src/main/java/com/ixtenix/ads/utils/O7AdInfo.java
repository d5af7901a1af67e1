/*
 * Holds the advertising id and the limit-ad-tracking flag, fetched from Google Play services on
 * the thread of the Handler passed to the constructor. A refresh posts the blocking lookup to that
 * handler, writes the public fields from the worker thread, and then notifies the callback.
 * Readers see the old values, or null and false, until the posted task has finished.
 */
package com.ixtenix.ads.utils;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;

import java.io.IOException;

public class O7AdInfo {

    public static final String TAG = "O7AdInfo";

    public String  ID;
    public boolean isLAT;
    /**
     * Starts true and is set false only when Play services reports a repairable error; a later
     * successful refresh does not set it back.
     */
    public boolean canUse = true;

    private Handler handler;

    /**
     * Static, so it is shared by all instances, and each call to setStatusUpdatedCallback replaces
     * the one set before.
     */
    private static O7AdInfoUpdatedCallback mCallback;

    private final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);

    public O7AdInfo(Handler handler) {
        this.handler = handler;
    }

    public String toString() {
        return "ID = " + ID + ", isLat = " + isLAT + ", canUse = " + canUse;
    }

    public void setStatusUpdatedCallback(O7AdInfoUpdatedCallback callback) {
        mCallback = callback;
    }

    /**
     * Returns at once; the lookup runs later on the handler's thread, which keeps the blocking
     * advertising id call off the caller's thread.
     */
    public synchronized void refreshO7AdsInfo(final Context context) {
        mLogger.debug("refreshO7AdsInfo()");

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);

                    // Fields change and the callback fires only on success; an IOException or a
                    // missing Play services install leaves the previous values untouched.
                    if (info != null) {
                        ID = info.getId();
                        isLAT = info.isLimitAdTrackingEnabled();
                        mLogger.debug("o7AdInfo = " + O7AdInfo.this.toString());

                        if (mCallback != null) {
                            mCallback.statusUpdated();
                        }
                    }
                } catch (IOException e) {

                } catch (GooglePlayServicesRepairableException e) {
                    canUse = false;
                } catch (GooglePlayServicesNotAvailableException e) {

                }
            }
        });
    }
}
