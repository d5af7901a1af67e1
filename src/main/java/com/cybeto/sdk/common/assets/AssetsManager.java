/*
 * Loads images by URL on one background thread and posts each result back to the main thread. Each
 * load first reads the cached file for the URL and downloads and stores the image only when that
 * read gives nothing, then decodes the bytes into a bitmap. The result goes either to an icon
 * listener or to a set-bitmap task, and an end-screen task can get a dimmed, smoothed copy
 * instead. Because the executor has a single thread, queued loads run one after another in the
 * order they were submitted.
 */
package com.cybeto.sdk.common.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.cybeto.sdk.common.util.IconDrawableHelper;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the offers' images on a background thread, keeping each in a disk cache named by the
 * MD5 of its URL.
 */
public class AssetsManager {

    private static final String CACHE_DIR = "bee7assets";
    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls still share
     * one instance.
     */
    private static AssetsManager instance;

    /**
     * With only one worker thread, two loads of the same URL cannot run at once and write the same
     * cache file together.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posting through this handler runs every callback on the main thread, whichever thread queued
     * the load.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized AssetsManager getInstance() {
        if (instance == null) {
            instance = new AssetsManager();
        }
        return instance;
    }

    private static File cacheDir(Context context) {
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        // The directory is created on first use; on later calls mkdirs simply finds it present.
        dir.mkdirs();
        return dir;
    }

    /**
     * The file URL of the cached copy of the image, or null when it is not cached.
     */
    public String getCachedBitmapUrl(Context context, URL url) {
        if (url == null) {
            return null;
        }
        File file = new File(cacheDir(context), IconDrawableHelper.md5(url.toString()));
        // Only the file's existence is checked, so any file under the hashed name counts as
        // cached.
        return file.exists() ? file.toURI().toString() : null;
    }

    private Bitmap load(Context context, URL url) {
        File dir = cacheDir(context);
        byte[] data = IconDrawableHelper.readFromDisk(new File(dir, IconDrawableHelper.md5(url.toString())));
        // A null read is treated as a cache miss; if the download also gives null, nothing is
        // stored and a later load tries again.
        if (data == null) {
            data = IconDrawableHelper.download(url);
            if (data == null) {
                return null;
            }
            IconDrawableHelper.storeToDisk(dir, data, url);
        }
        // Decoded for the default density.
        return IconDrawableHelper.makeBitmap(data, DisplayMetrics.DENSITY_DEFAULT, context);
    }

    public void loadBitmap(final Context context, final URL url, final AppOfferDefaultIconListener listener) {
        if (url == null) {
            // With a null URL nothing is queued, so the listener is never called.
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                final Bitmap bitmap = load(context, url);
                handler.post(new Runnable() {
                    public void run() {
                        // The listener gets null when neither the cache nor the download produced
                        // data.
                        listener.onDefaultIcon(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Loads the task's image scaled down to the given size divided by downscale, dimmed by
     * (1 - brightness) and smoothed by scaling back up, for an end screen's background.
     */
    public void runBlurryEndScreenTask(final AssetsManagerSetBitmapTask task, final int width, final int height,
                                       final float brightness, final int downscale) {
        executor.execute(new Runnable() {
            public void run() {
                Bitmap bitmap = load(task.getContext(), task.getUrl());
                // A failed load or a non-positive width or height skips the effect, so the task
                // gets null or the plain image.
                if (bitmap != null && width > 0 && height > 0) {
                    // Example: 300x200 with downscale 10 gives 30x20; Math.max keeps at least 1
                    // pixel, so width 5 still gives 1. The copy is mutable so the Canvas can draw
                    // on it.
                    Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / downscale),
                            Math.max(1, height / downscale), true).copy(Bitmap.Config.ARGB_8888, true);
                    // Alpha is (1 - brightness) * 255: brightness 0.6 gives 102, a partly opaque
                    // black, and brightness 1 gives 0, no dimming.
                    new Canvas(small).drawColor(Color.argb((int) ((1 - brightness) * 255), 0, 0, 0));
                    // Stretching the small image back up with filtering spreads each pixel over
                    // many, which gives the blur.
                    bitmap = Bitmap.createScaledBitmap(small, width, height, true);
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    public void run() {
                        task.bitmapLoadedPost(result);
                    }
                });
            }
        });
    }
}
