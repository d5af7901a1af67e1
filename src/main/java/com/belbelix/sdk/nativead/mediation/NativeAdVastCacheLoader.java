/*
 * Caches the media file of a VAST media model ahead of playback and reports the outcome through
 * events instead of a return value. load wraps the model's media URL in a MediaStorageLoadable
 * over this instance's MediaStorage and queues it on the dispatcher created in the constructor.
 * The callback then sends either a loaded event with the original and cached URLs or an error
 * event with a reason, both through VastMediaLoadingEventSubscriber using the stored Context.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativead.network.MediaStorageLoadable;
import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.LoaderStaticThreadDispatcher;
import com.belbelix.sdk.vast.VastMediaLoadingEventSubscriber;
import com.belbelix.sdk.vast.domain.VastMediaModel;

import java.io.IOException;

@Keep
public class NativeAdVastCacheLoader {

    @NonNull
    private final LoaderStaticThreadDispatcher mediaLoader;

    @NonNull
    private final MediaStorage mediaStorage;

    @NonNull
    private final Context context;

    public NativeAdVastCacheLoader(@NonNull Context context) {
        this.context = context;
        mediaLoader = new LoaderStaticThreadDispatcher("Belbelix_Loader_NativeAdMediaCache");
        // Storage lifetime comes from the native ad type's ttlMillis, the same value
        // NativeAdVastLoader passes to its own MediaStorage.
        mediaStorage = new MediaStorage(context, AdType.NATIVE.ttlMillis());
    }

    public void load(@NonNull final VastMediaModel mediaModel) {
        final MediaStorageLoadable mediaStorageLoadable = new MediaStorageLoadable(mediaStorage, mediaModel.mediaUrl);
        mediaLoader.enqueue(mediaModel.mediaUrl, mediaStorageLoadable, new MediaStorageCallback() {

            @Override
            protected void onMediaLoaded(@NonNull String cacheUrl) {
                VastMediaLoadingEventSubscriber.sendLoaded(context, mediaModel.mediaUrl, cacheUrl);
            }

            @Override
            public void onFailed(@NonNull String reason) {
                VastMediaLoadingEventSubscriber.sendError(context, mediaModel.mediaUrl, reason);
            }
        });
    }

    @Keep
    abstract static class MediaStorageCallback implements Loader.Callback {

        @Override
        public final void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            // The cast requires that the loadable handed to the dispatcher be a
            // MediaStorageLoadable; any other type would throw ClassCastException here.
            String cacheUrl = ((MediaStorageLoadable) loadable).getResult();
            if (cacheUrl == null) {
                onFailed("Vast media url is null");
                return;
            }
            onMediaLoaded(cacheUrl);
        }

        @Override
        public final void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            onFailed("Load canceled");
        }

        @Override
        public final void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException e) {
            // Only the exception's message is forwarded, not the exception itself, unlike
            // NativeAdVastLoader which passes the IOException through.
            onFailed(e.getMessage());
        }

        protected abstract void onFailed(@NonNull String reason);

        protected abstract void onMediaLoaded(@NonNull String cacheUrl);
    }
}
