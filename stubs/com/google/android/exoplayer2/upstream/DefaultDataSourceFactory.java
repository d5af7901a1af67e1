/*
 * Stand-in for ExoPlayer (default data source: asset:/// URIs and whatever the content resolver opens). The player is not rebuilt: see SimpleExoPlayer.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;

    /** The transfer listener is not used. */
    public DefaultDataSourceFactory(Context context, String userAgent, Object listener) {
        this.context = context.getApplicationContext();
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public InputStream open(Uri uri) throws IOException {
                if ("asset".equals(uri.getScheme())) {
                    return context.getAssets().open(uri.getPath().substring(1));
                }
                // Network URIs are not opened here, unlike ExoPlayer's default source.
                return context.getContentResolver().openInputStream(uri);
            }
        };
    }
}
