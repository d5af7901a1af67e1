/*
 * Loadable that parses a VAST XML string into a VastModel on a worker thread and marks its media
 * as already cached when MediaStorage holds a copy. load builds the model with media, icon and
 * companion pickers, then checks the storage for the media URL. The outcome is kept in a volatile
 * field that callbacks read through getResult once the loader finishes.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.vast.domain.CacheStatus;
import com.belbelix.sdk.vast.domain.CompanionAdPicker;
import com.belbelix.sdk.vast.domain.IconPicker;
import com.belbelix.sdk.vast.domain.MediaFileMatcherFactory;
import com.belbelix.sdk.vast.domain.MediaPicker;
import com.belbelix.sdk.vast.domain.Vast;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;

import java.io.IOException;

public class VastLoadable implements Loader.Loadable {

    @NonNull
    private final String xml;
    @NonNull
    private final MediaStorage mediaStorage;
    @NonNull
    private final Context context;

    /**
     * Both fields are volatile so a value written on one thread is seen by reads on another, such
     * as getResult called from a load callback after load ran on the worker.
     */
    private volatile boolean isCanceled;

    @Nullable
    private volatile VastModel result;

    public VastLoadable(@NonNull Context context, @NonNull MediaStorage mediaStorage, @NonNull String xml) {
        this.context = context;
        this.mediaStorage = mediaStorage;
        this.xml = xml;
    }

    @Nullable
    public VastModel getResult() {
        return result;
    }

    @Override
    public void cancelLoad() {
        isCanceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return isCanceled;
    }

    @Override
    @WorkerThread
    public void load() throws IOException, InterruptedException {
        Vast vast = Vast.process(xml);
        VastModel vastModel = VastModel.Processor.prepare(vast, new MediaPicker(context, new MediaFileMatcherFactory()), new IconPicker(), new CompanionAdPicker(context));

        // getCacheUrl returns a URL only when the prepared model has a media model whose status is
        // IS_LOADING and the storage returns a URL for its mediaUrl. For example, a model in
        // IS_LOADING with a cached file becomes LOADED with that file's URL, while any other
        // status skips the storage lookup and keeps the model as prepared.
        final String cacheUrl = getCacheUrl(vastModel);
        if (cacheUrl != null) {
            result = vastModel.newBuilder().setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                @Override
                public VastMediaModel.Builder set(@NonNull VastMediaModel.Builder builder) {
                    return builder.setCacheStatus(new CacheStatus(CacheStatus.Status.LOADED, cacheUrl));
                }
            }).build();
        } else {
            // If prepare returned null, this branch leaves result null, which NativeAdVastLoader
            // reports as a failure.
            result = vastModel;
        }
    }

    @Nullable
    private String getCacheUrl(@Nullable VastModel vastModel) {
        String cacheUrl = null;
        if (vastModel != null && vastModel.mediaModel != null && vastModel.mediaModel.cacheStatus.status == CacheStatus.Status.IS_LOADING) {
            cacheUrl = mediaStorage.getCacheUrl(vastModel.mediaModel.mediaUrl);
        }
        return cacheUrl;
    }
}
