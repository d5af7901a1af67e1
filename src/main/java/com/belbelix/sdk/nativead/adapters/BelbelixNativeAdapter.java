/*
 * Adapts one server-provided native ad to the mediation layer and walks it through a phased load:
 * image resources first, then an optional VAST video check, then a loaded signal to
 * NativeMediationListener. Progress moves through callbacks on this object, and phasedListener
 * decides the next phase. By default phasedListener is the adapter itself, whose onResourcesLoaded
 * and onVideoChecked chain the phases. The adData field is the shared state: it is set after
 * resources load and replaced again as VAST parsing and media caching report back. renderAdView
 * then binds that data to a NativeAdView, adding an optional video MediaLayout, impression
 * tracking and click handling. invalidateAd silences later callbacks through the isDestroyed flag.
 */
package com.belbelix.sdk.nativead.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Printer;
import android.view.View;

import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.Dumpable;
import com.belbelix.sdk.mediation.ImpressionOptions;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.mediation.Latent;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.ViewImpressionTracker;
import com.belbelix.sdk.mediation.ViewImpressionTrackerManager;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativead.NativeAdView;
import com.belbelix.sdk.nativead.R;
import com.belbelix.sdk.nativead.internal.listeners.CacheListener;
import com.belbelix.sdk.nativead.internal.listeners.MediaListener;
import com.belbelix.sdk.nativead.mediation.NativeAdVastCacheLoader;
import com.belbelix.sdk.nativead.mediation.NativeAdVastLoader;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;
import com.belbelix.sdk.nativead.mediation.PhasedLoadable;
import com.belbelix.sdk.nativead.model.AdData;
import com.belbelix.sdk.nativead.vast.NativeVastPlayerView;
import com.belbelix.sdk.nativeassets.mediation.NativeAdResourceLoader;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.network.parsers.Callbacks;
import com.belbelix.sdk.vast.EventManager;
import com.belbelix.sdk.vast.EventSubscriber;
import com.belbelix.sdk.vast.VastMediaLoadingEventSubscriber;
import com.belbelix.sdk.vast.domain.CacheStatus;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.player.VastPlayer;
import com.belbelix.sdk.vast.player.tracking.EventTracker;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements many listener interfaces so that loaders, the media layout, click handling and
 * impression tracking all call back into this one instance. Every method that calls
 * mediationListener directly checks isDestroyed first, so nothing reaches mediation after
 * invalidateAd.
 */
public class BelbelixNativeAdapter implements NativeMediationAdapter, ViewImpressionTracker.Listener, Dumpable,
        Latent, PhasedLoadable, PhasedLoadable.Listener, NativeAdResourceLoader.Listener, MediaListener, View.OnClickListener, CacheListener,
        NativeAdVastLoader.Listener {

    @NonNull
    private final Context context;

    @NonNull
    private final NativeMediationListener mediationListener;

    @NonNull
    private final MediationLogger mediationLogger;

    /**
     * Receives phase completions. When the caller passes null this is the adapter itself, which
     * then runs resources, then the video check, then loaded on its own.
     */
    @NonNull
    private final PhasedLoadable.Listener phasedListener;

    @NonNull
    private final NativeAdData nativeAdData;

    @NonNull
    private final Callbacks callbacks;

    @NonNull
    private final NativeAdResourceLoader resourceLoader;

    @NonNull
    private final Latency.Builder latency;

    @NonNull
    private final NativeAdVastCacheLoader vastCacheLoader;

    @NonNull
    private final NativeAdVastLoader vastLoader;

    /**
     * Fixed at construction. When false the video check is skipped and renderAdView never builds a
     * MediaLayout.
     */
    private final boolean videoAllowed;

    @NonNull
    private final ViewImpressionTrackerManager impressionTrackerManager;

    /**
     * Set by setVideoAvailable only when the media model asks for a subscriber, and unsubscribed
     * from EventManager in invalidateAd.
     */
    @Nullable
    private EventSubscriber mediaLoadingEventSubscriber;

    /**
     * Holds every MediaLayout built by renderAdView, so clear() can detach their player listeners.
     */
    @NonNull
    private final MediaLayoutListenerManager mediaLayoutListenerManager;

    //state
    private boolean isDestroyed;
    /**
     * True only after setVideoAvailable found a media model; onCacheFailed turns it back to false.
     */
    private boolean videoAvailable;
    /**
     * Null until onAllResourceLoaded. Later replaced by onVastLoaded and the cache callbacks, each
     * handing in a newer AdData with VAST or cache state. renderAdView refuses to draw while it is
     * null.
     */
    @Nullable
    private AdData adData;

    /**
     * Builds the default resource loader, VAST cache loader and latency builder, then delegates to
     * the testable constructor.
     */
    public BelbelixNativeAdapter(@NonNull Context context,
                           @Nullable NativeAdData nativeAdData,
                           @NonNull Callbacks callbacks,
                           boolean videoAllowed,
                           @Nullable PhasedLoadable.Listener phasedListener,
                           @NonNull NativeMediationListener mediationListener,
                           @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        this(context, nativeAdData, callbacks, videoAllowed, new NativeAdResourceLoader(context),
                new NativeAdVastCacheLoader(context),
                new Latency.Builder(), phasedListener, mediationListener, mediationLogger);
    }

    @VisibleForTesting
    BelbelixNativeAdapter(@NonNull Context context,
                           @Nullable NativeAdData nativeAdData,
                           @NonNull Callbacks callbacks,
                           boolean videoAllowed,
                           @NonNull NativeAdResourceLoader resourceLoader,
                           @NonNull NativeAdVastCacheLoader vastCacheLoader,
                           @NonNull Latency.Builder latency,
                           @Nullable PhasedLoadable.Listener phasedListener,
                           @NonNull NativeMediationListener mediationListener,
                           @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {

        // A missing NativeAdData is rejected here, so the field stays non-null for the object's
        // whole life.
        if (nativeAdData == null) {
            throw new InvalidConfigurationException("Received wrong data for server native controller");
        }

        this.videoAllowed = videoAllowed;
        this.context = context;
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        this.phasedListener = phasedListener == null ? this : phasedListener;

        this.nativeAdData = nativeAdData;
        this.callbacks = callbacks;
        this.resourceLoader = resourceLoader;
        this.latency = latency;
        this.vastCacheLoader = vastCacheLoader;
        // Unlike the resource and cache loaders, the VAST loader and both managers are always
        // created here and cannot be injected.
        this.vastLoader = new NativeAdVastLoader(context);
        this.impressionTrackerManager = new ViewImpressionTrackerManager();
        this.mediaLayoutListenerManager = new MediaLayoutListenerManager();
    }

    /**
     * Returns null when the media model needs no event subscriber; setVideoAvailable then neither
     * starts caching nor subscribes.
     */
    @Nullable
    private static EventSubscriber buildVastMediaLoadingEventSubscriber(@NonNull final VastMediaModel vastMediaModel,
                                                                        @NonNull VastMediaLoadingListener listener) {
        if (!vastMediaModel.isVastEventSubscriberRequired()) {
            return null;
        }

        final VastMediaLoadingEventSubscriber subscriber = new VastMediaLoadingEventSubscriber(vastMediaModel.mediaUrl);
        subscriber.setListener(listener);
        return subscriber;
    }

    @VisibleForTesting
    @Nullable
    EventSubscriber getMediaLoadingEventSubscriber() {
        return mediaLoadingEventSubscriber;
    }

    @UiThread
    @Override
    public void onActivityPaused() {
    }

    @UiThread
    @Override
    public void onActivityDestroyed() {
        // Destroying the host activity ends this ad; pause and resume need no action.
        invalidateAd();
    }

    @UiThread
    @Override
    public void onActivityResumed() {
    }

    @UiThread
    @Override
    public void loadAd() {
        // Passes the phasedListener field, but loadAdResources never reads its argument; the
        // resource loader calls back into this adapter.
        loadAdResources(phasedListener);
    }

    @Override
    public void interruptLoadAd() {
        // The guard makes a second interrupt, or one after invalidateAd, silent, so an interrupt
        // reports failure at most once.
        if (isDestroyed) {
            return;
        }

        invalidateAd();
        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    /**
     * Marks the adapter destroyed, which silences every guarded callback from here on. It then
     * frees loader resources, drops the media subscription and clears trackers and media layouts.
     * It reports nothing to mediationListener itself.
     */
    public void invalidateAd() {
        isDestroyed = true;
        resourceLoader.release();
        EventManager.getInstance().unsubscribe(mediaLoadingEventSubscriber);
        clear();
    }

    /**
     * Reports the same impression URLs that onVideoStarted reports; the view argument is not read.
     */
    public void recordImpression(@NonNull View view) {
        if (isDestroyed) {
            return;
        }

        mediationListener.onBannerShow(callbacks.impressionUrls);
    }

    /**
     * Every clickable view shares this adapter as its listener, so a tap on any of them runs
     * onClick.
     */
    private void setClickEvent(@NonNull Collection<View> clickableViews) {
        //TODO need to set for each view?
        //TODO it doesn't make sense to set onClickListener for videoView
        for (final View view : clickableViews) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        if (isDestroyed) {
            return;
        }

        // Click URLs are reported to mediation before the destination URL is opened.
        mediationListener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);
        nativeAdData.openDestinationUrl(context);
    }

    @Override
    public void dump(@NonNull final Printer printer, @NonNull final String prefix) {
        // Prints, for example, prefix + "BelbelixNativeAdapter (<toString>) {1a2b3c}", where the
        // braces hold the identity hash in hex. The impression trackers then print with the same
        // prefix.
        printer.println(prefix + "BelbelixNativeAdapter (" + toString() + ") {" +
                Integer.toHexString(System.identityHashCode(this)) + "}");
        impressionTrackerManager.dump(printer, prefix);
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString() + "; isDestroyed:" + isDestroyed
                + "; isVideoAllowed:" + videoAllowed
                + "; isVideoAvailable:" + videoAvailable;
    }

    @Nullable
    @Override
    public Latency getLatency() {
        // Builds a fresh Latency on every call. The CDN span is opened in loadAdResources and
        // closed when resources load or fail.
        return latency.build();
    }

    @UiThread
    @Override
    public void loadAdResources(@NonNull PhasedLoadable.Listener listener) {
        // Once destroyed nothing starts: there is no onStartLoad and no CDN measurement.
        if (isDestroyed) {
            return;
        }

        mediationListener.onStartLoad();
        latency.startCdnMeasure();
        // Results come back through onAllResourceLoaded or onFailedToLoad; the listener argument
        // plays no part.
        resourceLoader.load(nativeAdData.adData, this);
    }

    @Override
    public void checkVideoAvailable(@NonNull PhasedLoadable.Listener listener) {
        // With no adData, no VAST tag or empty VAST XML, the check ends at once with false through
        // the given listener. Otherwise the answer comes from onVastLoaded or onVastFailedToLoad,
        // which report to the phasedListener field, not to this argument.
        if (adData == null ||
                adData.vastTag == null ||
                TextUtils.isEmpty(adData.vastTag.xml)) {
            // early return
            listener.onVideoChecked(false, this);
            return;
        }

        vastLoader.load(adData, this);
    }

    @Override
    public void completeLoading() {
        if (isDestroyed) {
            return;
        }

        // Final phase: mediation learns the ad is ready to show.
        mediationListener.onBannerLoaded();
    }

    @Override
    public boolean isVideoAvailable() {
        return videoAvailable;
    }

    /**
     * Video counts as available only when three things hold: video is allowed, the caller says it
     * is available, and adData yields a media model. For example, videoAllowed true and an
     * argument of true with getMediaModel() returning null still leaves videoAvailable false.
     */
    @Override
    public void setVideoAvailable(boolean videoAvailable) {
        //TODO these are unnecessary fields
        //TODO make just one field bool isVideoAvailable
        final VastMediaModel vastMediaModel = videoAllowed
                && videoAvailable
                && adData != null ? adData.getMediaModel() : null;


        if (vastMediaModel != null) {
            this.videoAvailable = true;
            // The listener captures the current adData; its cache callbacks replace the field with
            // a copy of that snapshot carrying the new cache status.
            this.mediaLoadingEventSubscriber = buildVastMediaLoadingEventSubscriber(vastMediaModel,
                    new VastMediaLoadingListener(adData, this));

            if (mediaLoadingEventSubscriber != null) {
                // Media caching and the event subscription start only when a subscriber was built;
                // otherwise video is marked available without caching.
                vastCacheLoader.load(vastMediaModel);
                EventManager.getInstance().subscribe(mediaLoadingEventSubscriber,
                        VastMediaLoadingEventSubscriber.getEventActions());
            }

        } else {
            this.videoAvailable = false;
        }
    }

    @Override
    public boolean isVideoAllowed() {
        return videoAllowed;
    }

    /**
     * Stops the CDN span opened in loadAdResources, wraps the loaded core data in a new AdData and
     * hands control to phasedListener for the next phase.
     */
    @Override
    public void onAllResourceLoaded(@NonNull NativeAdData.AdData adData) {
        latency.stopCdnMeasure();
        this.adData = new AdData.Builder(adData).build();
        phasedListener.onResourcesLoaded(this);
    }

    @Override
    public void onFailedToLoad(@NonNull IOException e) {
        if (isDestroyed) {
            return;
        }

        latency.stopCdnMeasure();
        mediationLogger.error("[Belbelix] failed to load images", e);
        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    public void onVideoStarted() {
        if (isDestroyed) {
            return;
        }

        // Video start counts as an impression and is reported with the same URLs as
        // recordImpression.
        mediationListener.onBannerShow(callbacks.impressionUrls);
    }

    @Override
    public void onVideoCompleted() {
        if (isDestroyed) {
            return;
        }

        mediationListener.onVideoComplete();
    }

    @Override
    public void onResourcesLoaded(@NonNull PhasedLoadable phasedLoadable) {
        if (isDestroyed) {
            return;
        }

        if (videoAllowed) {
            checkVideoAvailable(this);

        } else {
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onVideoChecked(boolean isAvailable, @NonNull PhasedLoadable phasedLoadable) {
        setVideoAvailable(isAvailable);
        completeLoading();
    }

    @Override
    public void onCacheLoaded(@NonNull AdData adData) {
        this.adData = adData;
    }

    @Override
    public void onCacheFailed(@NonNull AdData adData) {
        this.adData = adData;
        videoAvailable = false;
    }

    @Override
    public void onVastLoaded(@NonNull final AdData adData) {
        if (isDestroyed) {
            return;
        }

        this.adData = adData;
        if (this.adData.getMediaModel() != null) {
            phasedListener.onVideoChecked(true, this);

        } else {
            phasedListener.onVideoChecked(false, this);
        }
    }

    @Override
    public void onVastFailedToLoad(@NonNull IOException e) {
        // Failing to fetch or parse VAST is not an ad failure; loading goes on without video.
        phasedListener.onVideoChecked(false, this);
    }

    @UiThread
    @Override
    public void renderAdView(@NonNull final NativeAdView nativeAdView,
                             @NonNull final VisibilityChecker visibilityChecker,
                             @NonNull final ImpressionOptions impressionOptions) {
        // Nothing can be drawn before resources have loaded.
        if (adData == null) {
            mediationLogger.error("[Belbelix] nativeAd is not available for showing");
            return;
        }

        final NativeAdData.AdData coreAdData = adData.coreAdData;
        final VastModel vastModel = adData.getVastModel();

        // Removes any MediaLayout left in this view by an earlier render, found by its fixed id,
        // so a reused view never holds two players.
        clearFromMediaView(nativeAdView);

        MediaLayout mediaLayout = null;
        // A player is built only when video is allowed, the view offers a media container and
        // adData holds a VAST model; videoAvailable is not consulted.
        final boolean hasMediaView = videoAllowed && nativeAdView.getMediaContainerView() != null && vastModel != null;
        if (hasMediaView) {
            mediaLayout = new MediaLayout.Builder()
                    .setMediaListener(this)
                    .setVastPlayerView(new NativeVastPlayerView.Builder()
                            .setVastPlayer(VastPlayer.buildDefault(context))
                            .setTracker(EventTracker.buildDefault(vastModel))
                            .setVastModel(vastModel))
                    .build(nativeAdView.getContext());

            // build returns null when the player view cannot be built; the ad is then rendered
            // without media.
            if (mediaLayout == null) {
                mediationLogger.error("[Belbelix] nativeAd was unable to construct MediaLayout");

            } else {
                mediaLayoutListenerManager.add(mediaLayout, this);
                final Drawable imageDrawable = coreAdData.image != null ? coreAdData.image.drawable : null;
                // The fallback image, shown after a playback error, gets this adapter as its click
                // listener, so it clicks like the other views.
                mediaLayout.setImage(imageDrawable, this);
            }
        }

        // mediaLayout is null here when no media view was wanted or none could be built.
        nativeAdView.renderAdData(coreAdData,
                null,//TODO is this a bitmap for a privacy icon?
                mediaLayout);

        // A failed tracker registration is only logged; rendering and click wiring still go ahead.
        if (!impressionTrackerManager.add(nativeAdView, this, impressionOptions, visibilityChecker)) {
            mediationLogger.error("[Belbelix] nativeAd was unable to track impression");
        }

        final Collection<View> clickableViews = nativeAdView.getClickableViews();
        setClickEvent(clickableViews);
    }

    /**
     * Clears the old layout's player and listener before detaching it from the view.
     */
    private static void clearFromMediaView(@NonNull NativeAdView nativeAdView) {
        final MediaLayout oldMediaLayout = nativeAdView.findViewById(R.id.avo_nativead_media_view);
        if (oldMediaLayout != null) {
            oldMediaLayout.clear();
            oldMediaLayout.removeAllViews();
            nativeAdView.removeView(oldMediaLayout);
        }
    }

    @Override
    public void clear() {
        impressionTrackerManager.clear();
        mediaLayoutListenerManager.clear();
    }

    @Override
    public void onClose() {
        if (isDestroyed) {
            return;
        }

        mediationListener.onBannerClose();
    }

    @Override
    public int getUniqueId() {
        // Same constant as ServerAdNativeMediationAdapter returns.
        return 3;
    }

    /**
     * Turns media caching events into CacheListener calls. Each event becomes a copy of the
     * captured AdData with an updated cache status.
     */
    private static class VastMediaLoadingListener implements VastMediaLoadingEventSubscriber.Listener {

        @NonNull
        private final AdData adData;

        @NonNull
        private final CacheListener cacheListener;

        VastMediaLoadingListener(@NonNull AdData adData,
                                 @NonNull CacheListener cacheListener) {
            this.adData = adData;
            this.cacheListener = cacheListener;
        }

        @Override
        public void onLoaded(@NonNull String mediaUrl, @NonNull String cachedUrl) {
            // Success carries the cached file URL inside the status; the mediaUrl argument is not
            // read.
            final CacheStatus cacheStatus = new CacheStatus(CacheStatus.Status.LOADED, cachedUrl);
            final AdData updatedAdData = updateCacheStatus(cacheStatus);
            cacheListener.onCacheLoaded(updatedAdData);
        }

        @Override
        public void onError(@NonNull String mediaUrl, @Nullable String error) {
            final CacheStatus cacheStatus = new CacheStatus(CacheStatus.Status.ERROR);
            final AdData updatedAdData = updateCacheStatus(cacheStatus);
            cacheListener.onCacheFailed(updatedAdData);
        }

        @NonNull
        private AdData updateCacheStatus(@NonNull final CacheStatus cacheStatus) {
            return adData.newBuilder()
                    .setVastTag(new NativeAdData.Setter<AdData.VastTag.Builder>() {
                        @NonNull
                        @Override
                        public AdData.VastTag.Builder set(@NonNull AdData.VastTag.Builder vastBuilder) {
                            return vastBuilder.setVast(new VastModel.Setter<VastModel.Builder>() {
                                @NonNull
                                @Override
                                public VastModel.Builder set(@NonNull VastModel.Builder vastModelBuilder) {
                                    return vastModelBuilder.setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                                        @NonNull
                                        @Override
                                        public VastMediaModel.Builder set(@NonNull VastMediaModel.Builder vastMediaBuilder) {
                                            return vastMediaBuilder.setCacheStatus(cacheStatus);
                                        }
                                    });
                                }
                            });
                        }
                    })
                    .build();
        }
    }

    /**
     * Map keyed by layout, so adding the same layout twice keeps a single entry.
     */
    private static class MediaLayoutListenerManager {

        @NonNull
        @VisibleForTesting
        final Map<MediaLayout, MediaListener> mediaLayoutListenerMap = new HashMap<>();

        public void add(@NonNull MediaLayout mediaLayout, @NonNull MediaListener mediaListener) {
            mediaLayoutListenerMap.put(mediaLayout, mediaListener);
        }

        public void clear() {
            // Clears each layout, which detaches its player listener, before emptying the map.
            for (final MediaLayout mediaLayout : mediaLayoutListenerMap.keySet()) {
                mediaLayout.clear();
            }
            mediaLayoutListenerMap.clear();
        }
    }
}
