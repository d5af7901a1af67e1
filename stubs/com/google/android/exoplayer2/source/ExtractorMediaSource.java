/*
 * Stand-in for ExoPlayer (extractor media source: reads the duration from an MP4 movie header). The player is not rebuilt: see SimpleExoPlayer.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ExtractorMediaSource implements MediaSource {
    private final DataSource dataSource;
    private final Uri uri;

    private ExtractorMediaSource(DataSource dataSource, Uri uri) {
        this.dataSource = dataSource;
        this.uri = uri;
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(dataSourceFactory.createDataSource(), uri);
        }
    }

    @Override
    public long load() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = dataSource.open(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        ByteBuffer data = ByteBuffer.wrap(bytes.toByteArray());
        // Unlike ExoPlayer's extractors, only a version 0 MP4 movie header is read: for instance a
        // time scale of 1000 and a duration of 5000 give 5000 ms, and anything else fails with
        // IOException.
        for (int i = 4; i + 28 <= data.limit(); i++) {
            // Version 0 'mvhd': version/flags, creation and modification time, time scale, duration.
            if (data.getInt(i) == 0x6d766864 && data.get(i + 4) == 0) {
                long timeScale = data.getInt(i + 16) & 0xffffffffL;
                long duration = data.getInt(i + 20) & 0xffffffffL;
                return duration * 1000 / timeScale;
            }
        }
        throw new IOException("No MP4 movie header in " + uri);
    }
}
