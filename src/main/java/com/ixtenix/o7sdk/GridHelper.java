/*
 * Keeps the grid JSON in a process-wide singleton and tells registered listeners when it is
 * available. onGridDownloaded reads freshly downloaded data on a background thread and caches it
 * in the "GridHelper" preferences. onGridReady, on its own thread, waits while that read is
 * running, falls back to the cached preferences copy when nothing is in memory, and then calls
 * each registered callback. The volatile download flag is what orders the two threads, so
 * onGridDownloaded sets it before starting its thread.
 */
package com.ixtenix.o7sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that keeps the grid configuration json and makes it available to other classes.
 */

public class GridHelper {

    //logger item
    private final static String TAG = GridHelper.class.getSimpleName();

    private static GridHelper mInstance = null;

    /**
     * Null until a read succeeds or the preferences copy is loaded; a null read in
     * onGridDownloaded sets it back to null.
     */
    private volatile String mGridFileContents;
    /**
     * True from the start of onGridDownloaded until its thread finishes, whether the read
     * succeeded or not; onGridReady polls it.
     */
    private volatile boolean mGridStillDownloading = false;
    /**
     * Created on first registration; stays null if nothing registers, a case onGridReady checks
     * for.
     */
    private List<GridHelperCallback> mCallbackArray;


    /**
     * Interface callback notified when the grid is ready.
     */
    public interface GridHelperCallback {
        void onGridReady();
    }


    /**
     * Creates the single instance lazily on the first call.
     */
    public static GridHelper getInstance() {
        if (mInstance == null) {
            mInstance = new GridHelper();
        }

        return mInstance;
    }


    public String getGridFileContents() {
        return mGridFileContents;
    }

    void onGridReady(final Context context) {
        Thread gridReadyThread = new Thread(new Runnable() {
            public void run() {
                boolean success = true;

                // The loop repeats only through continue while a download is in progress, polling
                // every 300 ms; every other path reaches the break after one pass.
                do {
                    try {
                        if (mGridStillDownloading) {
                            Thread.sleep(300);
                            continue;
                        }

                        // With nothing in memory, the last copy cached by onGridDownloaded is used
                        // instead.
                        if (mGridFileContents == null) {
                            SharedPreferences sp = context.getSharedPreferences("GridHelper", Context.MODE_PRIVATE);
                            mGridFileContents = sp.getString("GridHelperGridJson", null);
                        }

                        if (mGridFileContents == null) {
                            success = false;
                            Logger.debug(TAG, "Grid was not available.");
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        Logger.debug(TAG, "Grid file reading error: " + e.getMessage());
                        // An interrupted sleep also lands here and suppresses the callbacks.
                        success = false;
                    }
                    break;

                } while(true);

                // Callbacks run on this background thread, in registration order, and only when
                // grid content exists.
                if (success && mCallbackArray != null && mCallbackArray.size() > 0) {
                    for (GridHelperCallback callback : mCallbackArray) {
                        callback.onGridReady();
                    }
                }
            }
        });

        gridReadyThread.start();
    }


    /**
     * Reading the grid data that has been downloaded and caching it in the preferences
     */
    void onGridDownloaded(final Context context) {
        // Set before the thread starts, so an onGridReady call made right after this one waits for
        // the read instead of using stale or empty contents.
        mGridStillDownloading = true;
        Thread gridReadThread = new Thread(new Runnable() {
            public void run() {
                boolean success = true;
                try {
                    mGridFileContents = Util.retrieveData(context, "jsonResponse");
                    if (mGridFileContents == null) {
                        success = false;
                    } else {
                        success = true;
                        Logger.debug(TAG, "Grid file was read successfully.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(TAG, "Grid file reading error: " + e.getMessage());
                    success = false;
                }

                if (success) {
                    SharedPreferences sp = context.getSharedPreferences("GridHelper", Context.MODE_PRIVATE);
                    // Only a non-null read is cached, so a failed read leaves the previous
                    // preferences copy for onGridReady to fall back on.
                    sp.edit().putString("GridHelperGridJson", mGridFileContents).apply();
                }

                // Cleared on every path because the exceptions above are caught; if it stayed
                // true, onGridReady would keep polling.
                mGridStillDownloading = false;
            }
        });

        gridReadThread.start();
    }

    void registerGridHelperCallback(GridHelperCallback callback) {
        if (mCallbackArray == null) {
            mCallbackArray = new ArrayList<>();
        }

        // Registering the same callback twice has no effect; duplicates are found with equals.
        if (!mCallbackArray.contains(callback)) {
            mCallbackArray.add(callback);
        }
    }
}
