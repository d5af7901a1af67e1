package com.cybeto.sdk.common.assets;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.URL;

/**
 * An image to load for a view: bitmapLoadedPost gets it (or null) on the main thread.
 */
public abstract class AssetsManagerSetBitmapTask {

    private final URL url;
    private final Context context;
    /**
     * Free for the caller to attach and read back. AssetsManager never reads it.
     */
    private Object params;

    public AssetsManagerSetBitmapTask(URL url, Context context) {
        this.url = url;
        this.context = context;
    }

    public URL getUrl() {
        return url;
    }

    public Context getContext() {
        return context;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public Object getParams() {
        return params;
    }

    /**
     * The bitmap is null when the image could not be loaded.
     */
    public abstract void bitmapLoadedPost(Bitmap bitmap);
}
