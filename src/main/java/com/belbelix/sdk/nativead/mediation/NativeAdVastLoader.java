/*
 * Turns the VAST XML carried by an AdData into a parsed VastModel and hands back an updated
 * AdData. load checks for XML, then queues a VastLoadable on a single-thread dispatcher.
 * VastCallback turns the loader's result, cancel or error into either onVastLoaded with a rebuilt
 * AdData or onVastFailedToLoad with an IOException. cancel forwards to the same dispatcher, so it
 * acts on loads queued by this instance.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativead.model.AdData;
import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.LoaderSingleThreadDispatcher;
import com.belbelix.sdk.vast.domain.VastModel;

import java.io.IOException;

@Keep
public class NativeAdVastLoader {

    public interface Listener {

        void onVastLoaded(@NonNull AdData adData);

        /**
         * Every failure arrives as an IOException: missing XML, a null parsed model, a cancel, or
         * the loader's own IOException passed through unchanged.
         */
        void onVastFailedToLoad(@NonNull IOException exception);
    }

    @NonNull
    private final LoaderSingleThreadDispatcher loader;

    @NonNull
    private final MediaStorage mediaStorage;

    @NonNull
    private final Context context;

    public NativeAdVastLoader(@NonNull Context context) {
        this.context = context;
        loader = new LoaderSingleThreadDispatcher("Belbelix_Loader_NativeAdMedia");
        mediaStorage = new MediaStorage(context, AdType.NATIVE.ttlMillis());
    }

    public void load(@NonNull final AdData adData, @NonNull final Listener listener) {
        // A missing tag or empty XML fails at once on the calling thread before anything is
        // queued, so the listener can be called before load returns.
        if (adData.vastTag == null || TextUtils.isEmpty(adData.vastTag.xml)) {
            listener.onVastFailedToLoad(new IOException("coreAdData doesn't contains VAST xml"));
        } else {
            loader.enqueue(new VastLoadable(context, mediaStorage, adData.vastTag.xml), new VastCallback() {

                @Override
                void onVastLoaded(@NonNull final VastModel vast) {
                    // The success path builds a new AdData from adData.newBuilder() whose vast tag
                    // builder receives the parsed model; the listener gets that built AdData, not
                    // the adData passed in.
                    AdData data = adData.newBuilder().setVastTag(new NativeAdData.Setter<AdData.VastTag.Builder>() {
                        @Override
                        public AdData.VastTag.Builder set(@NonNull AdData.VastTag.Builder builder) {
                            return builder.setVast(vast);
                        }
                    }).build();
                    listener.onVastLoaded(data);
                }

                @Override
                void onFailed(@NonNull IOException e) {
                    listener.onVastFailedToLoad(e);
                }
            });
        }
    }

    public void cancel() {
        loader.cancel();
    }

    @Keep
    private static abstract class VastCallback implements Loader.Callback {

        @Override
        public final void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            // A null result from VastLoadable is reported as the failure "Vast is null" instead of
            // reaching onVastLoaded.
            VastModel vastModel = ((VastLoadable) loadable).getResult();
            if (vastModel == null) {
                onFailed(new IOException("Vast is null"));
                return;
            }
            onVastLoaded(vastModel);
        }

        @Override
        public final void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            onFailed(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException e) {
            onFailed(e);
        }

        abstract void onFailed(@NonNull IOException e);

        abstract void onVastLoaded(@NonNull VastModel vastModel);
    }
}
