/*
 * Defers native ad work to an inner BelbelixNativeAdapter, which initBelbelixAdapter builds from a
 * ShowAdCommand. Rendering, clearing and every phased-loading call are forwarded to that inner
 * adapter when it is present. The video permission, logger and optional phase listener held here
 * exist to be handed to the inner adapter's constructor. The video flag is also answered locally.
 */
package com.belbelix.sdk.nativead.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.adapters.ServerAdMediationAdapter;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.mediation.ImpressionOptions;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativead.NativeAdView;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;
import com.belbelix.sdk.nativead.mediation.PhasedLoadable;
import com.belbelix.sdk.network.GetAdLoadable;

/**
 * Wraps an BelbelixNativeAdapter created from the server response. Every call is a no-op, or
 * returns false, until that adapter exists.
 */
public class ServerAdNativeMediationAdapter extends ServerAdMediationAdapter<NativeMediationListener, BelbelixNativeAdapter>
        implements NativeMediationAdapter, PhasedLoadable {

    /**
     * Kept here as well as in the inner adapter, so isVideoAllowed can answer before the inner
     * adapter exists.
     */
    private final boolean videoAllowed;

    @NonNull
    private final MediationLogger mediationLogger;

    /**
     * May be null. It is passed on as is, and the inner adapter then uses itself as the phase
     * listener.
     */
    @Nullable
    private final PhasedLoadable.Listener phasedListener;

    public ServerAdNativeMediationAdapter(@NonNull Context context,
                                          @NonNull GetServerAdCommand getAdCommand,
                                          boolean videoAllowed,
                                          @NonNull GetAdLoadable getAdLoadable,
                                          @Nullable PhasedLoadable.Listener phasedListener,
                                          @NonNull NativeMediationListener mediationListener,
                                          @NonNull MediationLogger mediationLogger) {
        super(context, getAdCommand, getAdLoadable, mediationListener);
        this.mediationLogger = mediationLogger;
        this.videoAllowed = videoAllowed;
        this.phasedListener = phasedListener;
    }

    @UiThread
    @Override
    public void renderAdView(@NonNull NativeAdView foreignAdView,
                             @NonNull VisibilityChecker visibilityChecker,
                             @NonNull ImpressionOptions impressionOptions) {
        if (adapter != null) {
            adapter.renderAdView(foreignAdView, visibilityChecker, impressionOptions);
        }
    }

    @Override
    public void clear() {
        if (adapter != null) {
            adapter.clear();
        }
    }

    @Override
    protected BelbelixNativeAdapter initBelbelixAdapter(@NonNull ShowAdCommand showAdCommand)
            throws InvalidConfigurationException {
        // getNativeData may return null; BelbelixNativeAdapter then throws
        // InvalidConfigurationException, which propagates out of this method.
        return new BelbelixNativeAdapter(context,
                showAdCommand.getNativeData(),
                showAdCommand.getCallbacks(),
                videoAllowed,
                phasedListener,
                mediationListener,
                mediationLogger);
    }

    @Override
    public void loadAdResources(@NonNull PhasedLoadable.Listener listener) {
        // Without an inner adapter the listener is never called back, so a phased load waiting on
        // it does not move on.
        if (adapter != null) {
            adapter.loadAdResources(listener);
        }
    }

    @Override
    public void checkVideoAvailable(@NonNull PhasedLoadable.Listener listener) {
        if (adapter != null) {
            adapter.checkVideoAvailable(listener);
        }
    }

    @Override
    public void completeLoading() {
        if (adapter != null) {
            adapter.completeLoading();
        }
    }

    @Override
    public boolean isVideoAvailable() {
        // Reports false while no inner adapter exists.
        return adapter != null && adapter.isVideoAvailable();
    }

    @Override
    public void setVideoAvailable(boolean isVideoAvailable) {
        if (adapter != null) {
            adapter.setVideoAvailable(isVideoAvailable);
        }
    }

    @Override
    public boolean isVideoAllowed() {
        return videoAllowed;
    }

    @Override
    public void onClose() {
        // Uses this wrapper's own isDestroyed, not the inner adapter's, and reports the close
        // straight to mediationListener.
        if (isDestroyed) {
            return;
        }

        mediationListener.onBannerClose();
    }

    @Override
    public int getUniqueId() {
        // Same constant as BelbelixNativeAdapter.getUniqueId returns.
        return 3;
    }
}
