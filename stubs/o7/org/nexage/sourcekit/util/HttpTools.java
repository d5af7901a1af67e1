package o7.org.nexage.sourcekit.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the VAST/MRAID kit's HTTP helper: a GET of a tracking URL on a background thread,
 * its reply read and dropped.
 */
public class HttpTools {

    public static void httpGetURL(final String url) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    while (in.read() != -1) {
                    }
                    in.close();
                    connection.disconnect();
                } catch (Exception e) {
                    // A tracking URL that fails is dropped.
                }
            }
        }.start();
    }
}
