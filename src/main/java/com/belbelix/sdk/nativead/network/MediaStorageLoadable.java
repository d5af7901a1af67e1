/*
 * Downloads media from an http or https URL and stores it through MediaStorage, keeping the
 * resulting local path. load parses the URL string and, for a supported scheme, has
 * NetworkUriStreamHandler issue a request through HttpClient. MediaUrlResponseContentFactory turns
 * the response into a path saved by MediaStorage for 2xx codes, and into null otherwise. A null
 * path makes load throw IOException, so getResult is non-null only after a successful load. The
 * result and cancel flag are volatile so that writes made on the worker thread are visible to
 * other threads.
 */
package com.belbelix.sdk.nativead.network;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Loadable implementation that downloads media data and saves them to a local file.
 */
@Keep
public class MediaStorageLoadable implements Loader.Loadable {

    @NonNull
    private final MediaStorage mediaStorage;

    @NonNull
    private final String url;

    /**
     * The final retrieved path.
     */
    @Nullable
    private volatile String result;

    /**
     * If this loader is canceled.
     */
    private volatile boolean isCanceled;

    /**
     * Creates a new {@link MediaStorageLoadable}
     *
     * @param mediaStorage A {@link MediaStorage}
     * @param url          A Uri to load
     */
    public MediaStorageLoadable(@NonNull MediaStorage mediaStorage, @NonNull String url) {
        this.mediaStorage = mediaStorage;
        this.url = url;
    }

    @Nullable
    public String getResult() {
        return result;
    }

    @Override
    public void cancelLoad() {
        // Only sets a flag that isLoadCanceled reports; load does not read it.
        isCanceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return isCanceled;
    }

    @Override
    @WorkerThread
    public void load() throws IOException, InterruptedException {
        final Uri uri = Uri.parse(url);
        // Any other scheme, for example file, skips the download and leaves result null, which
        // leads to the IOException below.
        if (NetworkUriStreamHandler.canHandle(uri)) {
            result = NetworkUriStreamHandler.getMediaUrl(mediaStorage, uri);
        }

        // This check also covers a non-2xx response and a save that returned null, since both
        // reach here as a null path.
        if (result == null) {
            throw new IOException("Failed to decode stream.");
        }
    }

    /**
     * A {@link Uri} stream handler for `http` and `https` schemes.
     */
    @VisibleForTesting
    static final class NetworkUriStreamHandler {

        private static final String SCHEME_HTTP = "http";

        private static final String SCHEME_HTTPS = "https";

        private NetworkUriStreamHandler() {
        }

        @VisibleForTesting
        static boolean canHandle(@NonNull Uri uri) {
            final String scheme = uri.getScheme();
            // Uses an exact string match, so only the lowercase schemes http and https are
            // accepted.
            return SCHEME_HTTP.equals(scheme) || SCHEME_HTTPS.equals(scheme);
        }

        @Nullable
        @VisibleForTesting
        static String getMediaUrl(@NonNull MediaStorage mediaStorage,
                                  @NonNull Uri uri) throws IOException {
            final HttpClient httpClient = new HttpClient(false);
            final String urlString = uri.toString();
            // The request and response handling are delegated to HttpClient with the factory
            // below. getContent yields the saved path, or null for a non-2xx status.
            return httpClient.execute(new HttpRequest.Builder()
                            .setUrl(urlString)
                            .build(),
                    new MediaUrlResponseContentFactory(mediaStorage, urlString))
                    .getContent();
        }

    }

    /**
     * A {@link ResponseContentFactory} which downloads url data and saves them locally,
     * using {@link MediaStorage}.
     */
    @VisibleForTesting
    static final class MediaUrlResponseContentFactory
            implements ResponseContentFactory<String> {

        @NonNull
        private final MediaStorage mediaStorage;

        @NonNull
        private final String url;

        /**
         * Creates a new {@link MediaUrlResponseContentFactory}
         *
         * @param mediaStorage A {@link MediaStorage}, used to save url data
         * @param url          The url string
         */
        @VisibleForTesting
        MediaUrlResponseContentFactory(@NonNull MediaStorage mediaStorage,
                                       @NonNull String url) {
            // The URL is kept so it can be passed to MediaStorage.save with the response body.
            this.mediaStorage = mediaStorage;
            this.url = url;
        }

        @Override
        @NonNull
        public ResponseContent<String> create(int responseCode, @NonNull InputStream inputStream)
                throws IOException {
            // Each call builds a content object whose constructor performs the save at once, so
            // any storage IOException surfaces from this create call.
            return new MediaUrlResponseContent(mediaStorage, url, responseCode, inputStream);
        }

        private static final class MediaUrlResponseContent implements ResponseContent<String> {

            @Nullable
            private final String path;

            private MediaUrlResponseContent(@NonNull MediaStorage mediaStorage,
                                           @NonNull String mediaUri, int responseCode,
                                           @NonNull InputStream inputStream)
                    throws IOException {
                // Accepts codes from 200 to 299: 204 is saved, while 304 or 404 gives a null path
                // without reading the stream.
                if (responseCode >= HttpURLConnection.HTTP_OK
                        && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                    // An IOException thrown by save propagates out of the constructor, so no
                    // content object exists for a failed save.
                    this.path = mediaStorage.save(inputStream, mediaUri);
                } else {
                    this.path = null;
                }
            }

            @Nullable
            @Override
            public String getContent() {
                return path;
            }

        }

    }

}
