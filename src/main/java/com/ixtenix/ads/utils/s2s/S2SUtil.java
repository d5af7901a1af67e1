/*
 * Prepares a private folder for S2S template files and sends tracker URLs as fire-and-forget HTTP
 * GET requests. fireImpressionTrackers and fireClickTrackers walk their URL arrays and pass each
 * URL to fireURL. fireURL starts one background thread per URL and uses the config's connection
 * timeout. Outcomes are only logged, and nothing is returned to the caller.
 */
package com.ixtenix.ads.utils.s2s;

import android.content.Context;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;

import java.io.File;
import java.io.IOException;

public class S2SUtil {

    /**
     * Despite the name, this only creates the "com.ixtenix.s2s" folder under app files and returns
     * a File path; the file itself is not created.
     */
    public static File setTemplateFile(Context c, String name)
            throws IOException {
        File dir = new File(c.getFilesDir(), "com.ixtenix.s2s");
        // mkdirs returns false when the folder already exists, so success is judged by isDirectory
        // instead.
        dir.mkdirs();
        if (!dir.isDirectory()) {
            throw new IOException("Couldn't create folder " + dir);
        }
        return new File(dir, name);
    }

    public static void fireURL(final String url1, final String trackerType, final BaseConfig mConfiguration) {

        final O7AdsLogger logger = O7AdsLoggerFactory.getO7AdsLogger(S2SUtil.class.getSimpleName());

        if (url1 == null) {
            logger.debug("fireURL, not firing, url == null");
            return;
        }

        final String url = url1;

        // The caller returns at once. Every URL gets its own thread, so an array of five trackers
        // starts five threads.
        new Thread(new Runnable() {

            public void run() {
                MyHttpResponse statusLine = null;
                try {
                    logger.debug("fireURL, url = " + url);

                    statusLine = RESTClient.getResponse(url.toString(), null,
                            RESTClient.RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(),
                            (int)mConfiguration.ad.connectionEstablishedTimeoutMilliseconds, null);

                    logger.debug("statusLine = " + statusLine.getResponseCode());
                } catch (Exception e) {
                    // Any failure, including a timeout, is logged at debug level and swallowed.
                    logger.debug("" + e);
                } finally {
                    // The connection is closed only when a response object was obtained.
                    if (statusLine != null) {
                        statusLine.closeConnection();
                    }
                }
            }
        }).start();
    }

    // handle impressions
    public static void fireImpressionTrackers(String[] impressions, String trackerType, BaseConfig configuration) {
        // A null array fires nothing, and null entries inside it are skipped by fireURL.
        if (impressions == null) {
            return;
        }

        for (String url : impressions) {
            S2SUtil.fireURL(url, trackerType, configuration);
        }
    }

    // handle clicks
    public static void fireClickTrackers(String[] clicks, String trackerType, BaseConfig configuration) {
        // fire all click trackers
        if (clicks == null) {
            return;
        }
        for (String click : clicks) {
            S2SUtil.fireURL(click, trackerType, configuration);
        }
    }

}
