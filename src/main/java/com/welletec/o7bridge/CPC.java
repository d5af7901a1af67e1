/*
 * Collects cross-promotion news callbacks and hands them to a Unity object in batches. Each
 * callback updates shared state under gStatusLock and calls signal(). signal() sends at most one
 * CrossPromoUpdate message per cycle, or marks it owed as UPDATE_WAITING until setMonitor supplies
 * an object name. update() packs every pending change into one int, marks the changes as reported
 * and resets the cycle to UPDATE_CLEAR, so no further message is sent until it runs. Separately,
 * readManualNewsImageFile returns the news button image bytes and falls back to a bundled
 * drawable.
 */
package com.welletec.o7bridge;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import com.ixtenix.o7sdk.O7CrossPromoController;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7sdk.R;
import com.unity3d.player.UnityPlayer;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CPC implements O7CrossPromoController {

    /**
     * Each reported value takes two bits, enough for VALUE_NO, VALUE_YES and VALUE_NO_CHANGE.
     */
    private static final int FIELD_WIDTH = 2;
    private static final int FIELD_MASK = (1 << FIELD_WIDTH) - 1;

    /**
     * These are the tri-state values packed by update(); VALUE_NO_CHANGE means nothing happened
     * since the last update() call.
     */
    private static final int VALUE_NO = 0;
    private static final int VALUE_YES = 1;
    private static final int VALUE_NO_CHANGE = 2;

    /**
     * These are the states of the notify cycle: CLEAR means no message is owed, WAITING means one
     * is owed but no monitor is set, and SIGNALLED means one was sent and update() has not run
     * yet.
     */
    private static final int UPDATE_CLEAR = 0;
    private static final int UPDATE_WAITING = 1;
    private static final int UPDATE_SIGNALLED = 2;

    private static class Status {
        boolean autoNewsReady;

        void copy(Status other) {
            autoNewsReady = other.autoNewsReady;
        }
    };

    /**
     * Guards all the g* fields below, which both the callbacks and the static methods read and
     * write.
     */
    private static final Object gStatusLock = new Object();
    /**
     * Auto news readiness is tracked as a level. gLatest holds the current value and gReported the
     * value last returned by update(), so update() reports a change only when the two differ.
     */
    private static final Status gLatest = new Status();
    private static final Status gReported = new Status();
    /**
     * Manual readiness and the two closed flags are latched per cycle instead, and update() resets
     * them to VALUE_NO_CHANGE.
     */
    private static int gManualNewsReadyValue = VALUE_NO_CHANGE;
    private static int gAutoNewsClosedValue = VALUE_NO_CHANGE;
    private static int gManualNewsClosedValue = VALUE_NO_CHANGE;
    private static String gMonitor;
    private static int gUpdateState;

    @Override
    public void onAutoNewsReady(boolean isAvailable) {
        synchronized (gStatusLock) {
            gLatest.autoNewsReady = isAvailable;
            // Only a difference from what Unity last saw needs a message. If the value flips back
            // before update(), a message may already have been sent, yet update() then reports
            // VALUE_NO_CHANGE.
            if (gReported.autoNewsReady != isAvailable) {
                signal();
            }
        }
    }

    @Override
    public void onManualNewsReady(boolean isAvailable) {
        synchronized (gStatusLock) {
            final int value = isAvailable ? VALUE_YES : VALUE_NO;
            if (gManualNewsReadyValue != value) {
                gManualNewsReadyValue = value;
                signal();
            }
        }
    }

    @Override
    public void onAutoNewsClosed() {
        synchronized (gStatusLock) {
            // A close is latched once per cycle, so repeated closes before update() give a single
            // VALUE_YES and no extra signal.
            if (gAutoNewsClosedValue == VALUE_NO_CHANGE) {
                gAutoNewsClosedValue = VALUE_YES;
                signal();
            }
        }
    }

    @Override
    public void onManualNewsClosed() {
        synchronized (gStatusLock) {
            if (gManualNewsClosedValue == VALUE_NO_CHANGE) {
                gManualNewsClosedValue = VALUE_YES;
                signal();
            }
        }
    }

    public static byte [] readManualNewsImageFile() {
        // A null path returns null without trying the bundled image, and an empty path skips
        // straight to the bundled drawable.
        final String path = O7SDK.getManualNewsButtonPath();
        if (path == null) {
            return null;
        }
        // Runnable.run cannot throw IOException, so the open step leaves either the stream or the
        // exception in this one-slot array for readFileIntoArray to inspect; both branches reuse
        // the array.
        final Object [] openResultHandle = new Object[1];
        if (!path.isEmpty()) {
            final File file = new File(path);
            try {
                return readFileIntoArray(
                        file.length(),
                        new Runnable() {
                            public void run() {
                                try {
                                    openResultHandle[0] =
                                            new FileInputStream(file);
                                } catch (IOException x) {
                                    openResultHandle[0] = x;
                                }
                            }
                        },
                        openResultHandle);
            } catch (IOException x) {
                // Any read failure on the file falls through to the bundled default image.
                x.printStackTrace();
            }
        }
        final Resources res = UnityPlayer.currentActivity.getResources();
        try {
            final AssetFileDescriptor fd =
                res.openRawResourceFd(R.drawable.default_grid_button);
            try {
                return readFileIntoArray(
                        fd.getDeclaredLength(),
                        new Runnable() {
                            public void run() {
                                try {
                                    openResultHandle[0] =
                                            fd.createInputStream();
                                } catch (IOException x) {
                                    openResultHandle[0] = x;
                                }
                            }
                        },
                        openResultHandle);
            } catch (IOException x) {
                x.printStackTrace();
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return null;
    }

    public static void setMonitor(String objectName) {
        synchronized (gStatusLock) {
            gMonitor = objectName;
            if (gUpdateState == UPDATE_WAITING && objectName != null) {
                UnityPlayer.UnitySendMessage(
                        objectName, "CrossPromoUpdate", "");
                gUpdateState = UPDATE_SIGNALLED;
            }
        }
    }

    public static int update() {
        final int result;
        synchronized (gStatusLock) {
            // For example, gReported false and gLatest true gives VALUE_YES, while equal values
            // give VALUE_NO_CHANGE.
            final int news =
                    (gReported.autoNewsReady != gLatest.autoNewsReady)
                      ? (gLatest.autoNewsReady ? VALUE_YES : VALUE_NO)
                      : VALUE_NO_CHANGE;
            // Each value occupies its own FIELD_WIDTH-bit field.
            final int newsClosed =
                    (gManualNewsClosedValue << FIELD_WIDTH)
                  | gAutoNewsClosedValue;
            // From bit 0 up, the fields are auto news ready, manual news ready, auto news closed
            // and manual news closed. With only an auto close pending they are 2, 2, 1, 2, so
            // result = 2 + 2*4 + 1*16 + 2*64 = 154; with nothing pending the result is 170.
            result =
                    ((((newsClosed << FIELD_WIDTH)
                  | gManualNewsReadyValue) << FIELD_WIDTH) | news);
            // Marks everything as reported and reopens the notify cycle, so the next callback
            // sends a fresh message.
            gReported.copy(gLatest);
            gManualNewsReadyValue = VALUE_NO_CHANGE;
            gAutoNewsClosedValue = VALUE_NO_CHANGE;
            gManualNewsClosedValue = VALUE_NO_CHANGE;
            gUpdateState = UPDATE_CLEAR;
        }
        return result;
    }

    private static byte [] readFileIntoArray(
            long fileSizeLong,
            Runnable openStream,
            Object [] openResultHandle)
            throws IOException {

        // Java arrays are int-indexed, so sizes above Integer.MAX_VALUE are rejected, as is any
        // negative size.
        if (fileSizeLong < 0 || fileSizeLong > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Unexpected file length: " + fileSizeLong);
        }
        final int fileSize = (int) fileSizeLong;
        // The buffer is allocated before the stream is opened, so an allocation failure leaves no
        // stream to close.
        final byte [] data = new byte[fileSize];
        openStream.run();
        if (openResultHandle[0] instanceof IOException) {
            throw (IOException) openResultHandle[0];
        }
        final FileInputStream stream = (FileInputStream) openResultHandle[0];
        try {
            int offset = 0;
            while (offset < fileSize) {
                final int limit = fileSize - offset;
                // read may return fewer bytes than asked, so the loop continues from offset until
                // fileSize bytes are in. A source shorter than its stated length ends in
                // EOFException, and bytes past fileSize are never read.
                final int count = stream.read(data, offset, limit);
                if (count < 0) {
                    throw new EOFException();
                }
                offset += count;
            }
            return data;
        } finally {
            // Closes the stream both on success and on every read failure.
            stream.close();
        }
    }

    private static void signal() {
        // Runs with gStatusLock held by the caller. Only the first signal in a cycle acts; later
        // ones do nothing until update() clears the state.
        if (gUpdateState == UPDATE_CLEAR) {
            if (gMonitor == null) {
                gUpdateState = UPDATE_WAITING;
            } else {
                UnityPlayer.UnitySendMessage(
                        gMonitor, "CrossPromoUpdate", "");
                gUpdateState = UPDATE_SIGNALLED;
            }
        }
    }

}
