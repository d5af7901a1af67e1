/*
 * Static helpers for the ads code: hex digests of strings, reading a text stream, reading the
 * first line of a named data file under a per-name lock, choosing between stored periodic and grid
 * ad responses by file age, and a deprecated timed check that an interstitial activity really
 * opened.
 */
package com.ixtenix.ads.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7ShowFailStatus;
import com.ixtenix.ads.models.GridAdShowTimeoutPayload;
import com.ixtenix.ads.utils.lifecycle.ActivityCallbacks;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Util {

    private static final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(Util.class);

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits; any failure, including a null
     * s, becomes an unchecked exception.
     */
    public static String getMd5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes("UTF-8"));
            byte[] hash = digest.digest();
            StringBuffer map = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xFF turns a negative byte into 0..255, and single digits get a
                // leading zero, so 0x0A becomes "0a" and -1 becomes "ff".
                String tmp = Integer.toHexString(0xFF & hash[i]);
                if (tmp.length() == 1) {
                    map.append('0');
                }
                map.append(tmp);
            }
            return map.toString();
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    /**
     * Line endings are normalized: every line, the last one included, gets a '\n', so "a\r\nb"
     * becomes "a\nb\n". The stream is closed when reading ends.
     */
    public static String textStreamAsString(InputStream input)
            throws IOException {
        StringBuilder ret = new StringBuilder();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(input,
                    "UTF-8"));
            try {
                for (String in = r.readLine(); in != null; in = r.readLine()) {
                    ret.append(in);
                    ret.append('\n');
                }
            } finally {
                r.close();
            }
        } catch (UnsupportedEncodingException caught) {
            throw new IOException(caught);
        }
        return ret.toString();
    }

    /**
     * Returns an empty string on any failure, including a null input, instead of throwing.
     */
    public static String SHA1(String input) {
        try {
            return SHA1(input.getBytes("UTF-8"));
        } catch (Exception e) {
            return "";
        }
    }

    public static String SHA1(byte[] input) {
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            byte[] result = mDigest.digest(input);

            return convToHex(result);
        } catch (Exception e) {
            return "";
        }
    }

    public static String convToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            String tmp = Integer.toHexString(0xFF & data[i]);
            if (tmp.length() == 1) {
                buf.append('0');
            }
            buf.append(tmp);
        }
        return buf.toString();
    }

    /**
     * One lock per data name, created on first use and never removed, so the map grows with the
     * number of distinct names.
     */
    private static Map<String, Lock> dataFileLocks = new HashMap<String, Lock>();

    /**
     * The map is guarded by its own monitor, so two threads asking for the same name get the same
     * lock object.
     */
    private static Lock initLock(String fileName) {
        synchronized (dataFileLocks) {
            Lock r = dataFileLocks.get(fileName);
            if (r == null) {
                r = new ReentrantLock();
                dataFileLocks.put(fileName, r);
            }
            return r;
        }
    }

    /**
     * Reads only the first line of "<name>.data" in the app's files directory. Returns null when
     * the file does not exist or is empty. Other I/O errors are thrown after the lock is released.
     */
    public static String retrieveData(Context context, String dataToRetrieve) throws IOException {
        String result = null;

        File dataFile = new File(context.getFilesDir(), dataToRetrieve + ".data");
        // The lock is keyed by the bare name, so callers that write the same file must use
        // initLock with the same name to be excluded.
        Lock lock = initLock(dataToRetrieve);
        lock.lock();

        try {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(dataFile));

                try {
                    result = reader.readLine();
                } finally {
                    reader.close();
                }
            } catch (FileNotFoundException e) {
                // silent return
            }
        } finally {
            lock.unlock();
        }

        return result;
    }

    /**
     * Returns the parsed periodic response only when its stored data is strictly newer than the
     * grid response's; for example, times of 2000 versus 1000 parse it, while equal times return
     * null. A read failure also gives null.
     */
    public static <T> T usePeriodicAdsOverGridAds(Context context, Class<T> periodicAdsClass) {
        long gridLastModified = com.ixtenix.funnetworks.util.Util.lastModifiedData(context, "jsonResponse");
        mLogger.debug("periodicAds", "gridLastModified = " + gridLastModified);
        long periodicLastModified = com.ixtenix.funnetworks.util.Util.lastModifiedData(context, "periodicAdResponse");
        mLogger.debug("periodicAds", "periodicLastModified = " + periodicLastModified);

        if (periodicLastModified <= gridLastModified) {
            return null;
        }

        try {
            return com.ixtenix.funnetworks.util.Util.JSONToObj(context, "periodicAdResponse", periodicAdsClass);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Falls back to 3 seconds unless the stored grid response gives a positive value; a zero, a
     * negative value or any parse error keeps the default.
     */
    private static int timeToWaitForAdToShowSeconds(Context context) {
        int timeToWaitForAdToShowSeconds = 3; // default value

        try {
            GridAdShowTimeoutPayload response = com.ixtenix.funnetworks.util.Util.JSONToObj(context, "jsonResponse", GridAdShowTimeoutPayload.class);
            if (response != null) {
                if (response.ad != null) {
                    if (response.ad.timeToWaitForAdToShowSeconds > 0) {
                        timeToWaitForAdToShowSeconds = response.ad.timeToWaitForAdToShowSeconds;
                    }
                }
            }

        } catch (Exception e) {
            mLogger.error("An error occured when getting the value of timeToWaitForAdToShowSeconds. Error was: " + e.getMessage());
        }

        return timeToWaitForAdToShowSeconds;
    }

    /**
     * @param activity This is the activity where the ad will be shown
     * @param adapter  The adapter used to show the ad
     *                 The method listens to activity changes to see if the ad will appear within 3 seconds.
     *                 If the ad is not shown, the adapter is notified of a show failure with a timeout status.
     * @deprecated
     */
    @Deprecated
    public static void checkIfInterstitialWillBeShown(final Activity activity, final BaseAdapter adapter) {
        // A null adapter skips the check entirely, so nothing is registered and no failure is
        // reported.
        if (adapter == null) {
            return;
        }

        mLogger.debug(adapter.getClass().getSimpleName(), "Checking if " + adapter.getAdType().toString() + " " + adapter.getName() + ", was shown in 3 seconds.");

        // A fresh recorder is used for each check, so events from earlier checks cannot leak into
        // this one.
        final ActivityCallbacks activityCallbacks = ActivityCallbacks.create();
        ActivityCallbacks.register(activity, activityCallbacks);

        // Bound to the calling thread's looper, so this method must be called on a thread that has
        // one, such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Unregistering before reading the result stops further lifecycle events from
                // being recorded while it is checked.
                ActivityCallbacks.unregister(activity, activityCallbacks);

                // Only a created activity counts as shown; if the delay passes with none, the
                // adapter is told the show timed out.
                boolean isNewActivityStarted = activityCallbacks.isNewActivityStarted();

                mLogger.debug("checkIfInterstitialWillBeShown():" + adapter.getClass().getSimpleName(), adapter.getAdType().toString() + " " + adapter.getName() + " was shown: " + isNewActivityStarted);

                if (!isNewActivityStarted) {
                    // The failure is reported on the UI thread whichever thread ran the delayed
                    // task.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setShowFailStatus(O7ShowFailStatus.TIMEOUT);
                            adapter.onAdShowFail();
                        }
                    });
                }
            }
        }, 3000L);
    }
}
