/*
 * A native ad built on the shared BaseAd mediation flow. For each mediation command, the inner
 * factory builds an adapter and gives it a listener that reports events back to the ad. When
 * dynamicTemplate is set, loadMediation also fetches a layout template, and the loaded callback is
 * held back until a template with a layout is stored and the ad is ready. Rendering prepares the
 * view first: dynamic views are inflated from the stored template and fullscreen views are placed
 * in a dialog, then the adapter draws into the view. destroy either clears or destroys depending
 * on isCached, and it also releases the template loader.
 */
package com.belbelix.sdk.nativead;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.BaseAd;
import com.belbelix.sdk.base.BaseMediationAdapterListener;
import com.belbelix.sdk.base.GetClientAdCommand;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.MediationCommand;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.device.DeviceUtils;
import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.Dumpable;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapterFactory;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativead.adapters.BelbelixNativeAdapter;
import com.belbelix.sdk.nativead.adapters.ServerAdNativeMediationAdapter;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterRegistry;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;
import com.belbelix.sdk.nativead.mediation.PhasedLoadable;
import com.belbelix.sdk.network.DynamicLayoutTemplateLoadable;
import com.belbelix.sdk.network.GetAdCall;
import com.belbelix.sdk.network.GetAdLoadable;
import com.belbelix.sdk.network.HandshakeCall;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.VideoReportApiRequest;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.MediationResponse;
import com.belbelix.sdk.user.UserDataStorage;

import java.io.IOException;

public class NativeAdImpl extends BaseAd<NativeMediationAdapter> implements NativeAd {

    /**
     * Used only by the no-argument renderAdView to create a view; when null, that method logs and
     * returns null.
     */
    @Nullable
    private NativeAdView.Builder adViewBuilder;
    /**
     * Applied to the view in renderAdView(NativeAdView) before rendering; when null, the view
     * keeps its own attributes.
     */
    @Nullable
    private NativeAdView.Attributes adViewAttributes;

    @NonNull
    private final VisibilityChecker visibilityChecker;

    @Nullable
    private NativeAdCallback callback;
    @Nullable
    private final PhasedLoadable.Listener phasedListener;

    /**
     * When true, loadMediation may also start a template download, and notifyOnAdLoaded waits for
     * a stored template that has a layout.
     */
    private boolean dynamicTemplate;
    @Nullable
    private NativeAdConfig nativeAdConfig;
    /**
     * Both are created lazily by the getters below. destroy releases and nulls the loader, but the
     * loadable is kept.
     */
    @Nullable
    private Loader loader;
    @Nullable
    private Loader.Loadable loadable;

    /**
     * Set from the adapter's unique id each time the loaded callback path runs with an adapter
     * present.
     */
    public int adapterId;
    /**
     * Chooses the destroy path: a cached ad is only cleared, any other ad is fully destroyed by
     * the base class.
     */
    boolean isCached;

    /**
     * Taken from the latest mediation response; every factory build passes it on to the adapter it
     * creates.
     */
    @VisibleForTesting
    boolean videoAllowed;

    NativeAdImpl(@NonNull Context context,
                 @NonNull String adUnitId,
                 @Nullable NativeAdView.Builder adViewBuilder,
                 @Nullable NativeAdView.Attributes adViewAttributes,
                 @NonNull VisibilityChecker visibilityChecker,
                 @Nullable PhasedLoadable.Listener phasedListener,
                 @Nullable NativeAdConfig nativeAdConfig,
                 boolean dynamicTemplate) {
        // Native ads always use the interstitial banner size, the registry's available adapters,
        // and the storage for this ad unit id and the native type.
        super(context,
                adUnitId,
                AdType.NATIVE,
                BannerSize.BANNER_SIZE_INTERSTITIAL,
                NativeMediationAdapterRegistry.getAvailableAdapters(),
                AdUnitStorage.getInstance(adUnitId, AdType.NATIVE));

        this.adViewBuilder = adViewBuilder;
        this.adViewAttributes = adViewAttributes;
        this.visibilityChecker = visibilityChecker;
        this.phasedListener = phasedListener;
        this.dynamicTemplate = dynamicTemplate;
        this.nativeAdConfig = nativeAdConfig;
    }

    /**
     * Renders this ad into the given {@link NativeAdView}.
     * <p>
     * Dynamic template views are inflated and fullscreen views are shown in a dialog before rendering.
     *
     * @param adView  the prepared {@link NativeAdView}.
     * @param checker the {@link VisibilityChecker}.
     */
    @UiThread
    public void renderAdView(@NonNull NativeAdView adView,
                             @NonNull VisibilityChecker checker) {

        // Both readiness and an adapter are required; otherwise the call only logs and renders
        // nothing.
        if (isReady() && adapter != null) {

            if (adView instanceof DynamicNativeAdView) {
                // Old children are removed so that re-rendering does not stack a second inflated
                // layout inside the same view.
                if (adView.getChildCount() > 0) {
                    adView.removeAllViews();
                }

                final DynamicLayoutTemplate dynamicLayoutTemplate
                        = adUnitStorage.getDynamicLayoutTemplate();
                // Without a stored template, rendering stops here and the adapter is never asked
                // to draw.
                if (dynamicLayoutTemplate == null) {
                    Logger.error("Can't show ad ID: " + adUnitId
                            + ". Dynamic template it's not ready. State is " + adState, new String[0]);
                    return;
                }
                ((DynamicNativeAdView) adView).inflate(adView.getContext(), dynamicLayoutTemplate);
            }
            // A fullscreen view is added to a new dialog and shown before the adapter renders into
            // it.
            if (adView instanceof FullscreenNativeAdView) {
                showFullscreenTemplate((FullscreenNativeAdView) adView);
            }
            // The impression options come from the ad unit storage, not from the caller.
            adapter.renderAdView(adView, checker, adUnitStorage.getImpressionOptions());
        } else {
            Logger.info("Can't show ad ID: " + adUnitId
                    + ". Cause it's not ready. State is " + adState, new String[0]);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * The ad view attributes set for this ad, if any, are applied to {@code adView} before rendering.
     *
     * @param adView the prepared {@link NativeAdView}.
     */
    @UiThread
    @Override
    public void renderAdView(@NonNull NativeAdView adView) {
        // The attributes are set before delegating, so the adapter sees the styled view; this ad's
        // own visibility checker is used.
        if (adViewAttributes != null) {
            adView.setAttributes(adViewAttributes);
        }

        renderAdView(adView, visibilityChecker);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Creates and renders a {@link NativeAdView} to present the content.
     * <p>
     * Simpler version of {@link #renderAdView(NativeAdView)} that:
     * <li>Creates a {@link NativeAdView} instance for you</li>
     * <li>Uses the {@link NativeAdView.Builder} that was set during loading
     * this ad in conjunction with {@link NativeAdView.Attributes}.</li>
     *
     * @return the rendered {@link NativeAdView} or null if no {@link NativeAdView.Builder} was set.
     */
    @Nullable
    @UiThread
    @Override
    public NativeAdView renderAdView() {

        // The created view goes through renderAdView(NativeAdView), so the stored attributes and
        // visibility checker apply as well.
        if (adViewBuilder != null) {

            final NativeAdView adView = adViewBuilder
                    .createAdView(getContext(), null);

            renderAdView(adView);

            return adView;
        }

        Logger.info("Can't show ad ID: " + adUnitId
                + ". No NativeAdView.Builder defined", new String[0]);

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public NativeAdCallback getCallback() {
        return callback;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCallback(@Nullable NativeAdCallback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public NativeAdView.Attributes getAdViewAttributes() {
        return adViewAttributes;
    }

    @Nullable
    @Override
    public NativeAdView.Builder getAdViewBuilder() {
        return adViewBuilder;
    }

    @Override
    @UiThread
    public void loadMediation() {
        // Mediation always starts. The template download starts only for dynamic ads whose stored
        // template is missing or invalid, so a valid stored template skips the network.
        super.loadMediation();
        if (!dynamicTemplate) {
            return;
        }
        final DynamicLayoutTemplate template = adUnitStorage.getDynamicLayoutTemplate();
        if (template == null || !template.isValid()) {
            getTemplateLoader().startLoading(getTemplateLoadable(), templateLoaderCallback);
        }
    }

    @Override
    public void destroy() {
        // A cached ad is cleared rather than destroyed by the base class. In both cases the
        // template loader is released.
        if (isCached) {
            clear();
        } else {
            super.destroy();
        }
        if (loader != null) {
            loader.release();
            // Nulling the loader makes getTemplateLoader build a fresh one if loading runs again.
            loader = null;
        }
    }

    @Override
    protected void loadMediationSuccess(@NonNull MediationResponse mediationResponse) {
        // Recorded before the base handling runs, so adapters built from this response receive
        // this response's video flag.
        videoAllowed = mediationResponse.isNativeVideoAllowed();

        super.loadMediationSuccess(mediationResponse);
    }

    @UiThread
    @Override
    @NonNull
    protected NativeMediationAdapter buildMediationAdapter(@NonNull MediationCommand command)
            throws InvalidConfigurationException {

        // Each command gets its own listener, which the factory hands to whichever adapter it
        // builds for that command.
        final NativeMediationAdapterListener mediationAdapterListener =
                new NativeMediationAdapterListener(command);

        return command.buildMediationAdapter(new NativeMediationAdapterFactory(mediationAdapterListener));
    }

    protected void notifyOnAdLoaded() {

        // For dynamic ads, this returns silently until a template with a layout is stored and the
        // ad is ready. The template callback also calls it, so if the template arrives after the
        // ad is ready, the callback fires then.
        if (dynamicTemplate) {
            final DynamicLayoutTemplate template = adUnitStorage.getDynamicLayoutTemplate();
            if (template == null || !template.hasLayout() || !isReady()) {
                return;
            }
        }

        if (callback != null) {
            callback.onAdLoaded(this);
        }

        // Captures which adapter delivered the load.
        if (adapter != null) {
            adapterId = adapter.getUniqueId();
        }
    }

    protected void notifyOnAdFailed(@NonNull ResponseStatus status) {
        if (callback != null) {
            callback.onAdFailed(this, status);
        }
    }

    protected void notifyOnAdOpened() {
        if (callback != null) {
            callback.onAdOpened(this);
        }
    }

    protected void notifyOnAdClicked() {
        if (callback != null) {
            callback.onAdClicked(this);
        }
    }

    protected void notifyOnAdClosed() {
        if (callback != null) {
            callback.onAdClosed(this);
        }
    }

    @NonNull
    private Loader getTemplateLoader() {
        // Created once and reused until destroy releases it.
        if (loader == null) {
            loader = new Loader("Belbelix_Loader_DynamicTemplate");
        }
        return loader;
    }

    @NonNull
    private Loader.Loadable getTemplateLoadable() {
        // Built once. It pairs a handshake call, which uses HttpClient(true), with a template
        // loadable that uses HttpClient(false), both bound to this ad unit and its storage.
        if (loadable == null) {
            final HandshakeCall handshakeCall = new HandshakeCall(adUnitId,
                    availableAdapters, AdType.NATIVE,
                    adUnitStorage, new HttpClient(true));
            loadable = new DynamicLayoutTemplateLoadable(context, adUnitId, adUnitStorage,
                    handshakeCall, new HttpClient(false));
        }
        return loadable;
    }

    private void notifyOnAdCompleted() {
        if (callback != null) {
            callback.onAdCompleted(this);
        }
    }

    /**
     * The failure is reported through the base class first; then any adapter still loading in
     * newAdapter is interrupted so it does not finish after the template failed.
     */
    private void callFailureWithInterruptLoadAd(@NonNull ResponseStatus responseStatus) {
        loadMediationFailure(responseStatus);
        if (newAdapter != null) {
            newAdapter.interruptLoadAd();
        }
    }

    private void showFullscreenTemplate(@NonNull FullscreenNativeAdView fullscreenNativeAdView) {
        // The dialog uses a translucent, title-less fullscreen theme so the ad view fills the
        // screen.
        final Dialog dialog = new Dialog(context,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Any dismissal, whether by the close button or by the system, tells the adapter onClose.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(@NonNull DialogInterface dialog) {
                if (adapter != null) {
                    adapter.onClose();
                }
            }
        });
        dialog.addContentView(fullscreenNativeAdView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // The close button only dismisses the dialog; the adapter is notified by the dismiss
        // listener above.
        fullscreenNativeAdView.setCloseBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void dump(@NonNull Printer printer, @NonNull String indentation) {
        // Prints a header with toString and the identity hash in hex, then the adapter's dump
        // indented two spaces further if the adapter is Dumpable.
        printer.println(indentation + "NativeAd (" + toString() + ") {"
                + Integer.toHexString(System.identityHashCode(this)) + "}");

        if (adapter instanceof Dumpable) {
            ((Dumpable) adapter).dump(printer, indentation + "  ");
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "id:" + id + ", state:" + adState;
    }

    /**
     * {@inheritDoc}
     */
    @RequiresPermission("android.permission.INTERNET")
    @Override
    public void reloadAd() {
        // Reloading simply repeats loadAd with no extra reset.
        loadAd();
    }

    /**
     * Builds one of three adapters for a command, depending on the command type: a network adapter
     * from the registry for client ads, a BelbelixNativeAdapter from native data for show
     * commands, or a server-ad adapter for server commands.
     */
    @VisibleForTesting
    class NativeMediationAdapterFactory extends MediationAdapterFactory<NativeMediationAdapter> {

        @NonNull
        private final NativeMediationListener listener;

        private NativeMediationAdapterFactory(NativeMediationListener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public NativeMediationAdapter build(@NonNull GetClientAdCommand command)
                throws InvalidConfigurationException {

            // The request carries the stored user profile, the interstitial size, the device
            // location read with the application context, and the command's network settings.
            final AdRequestData requestData = new AdRequestData.Builder()
                    .setUserProfile(UserDataStorage.getInstance().getUserData())
                    .setBannerSize(BannerSize.BANNER_SIZE_INTERSTITIAL)
                    .setLocation(DeviceUtils.getLocation(context.getApplicationContext()))
                    .setServerParameters(command.getAdNetworkSettings())
                    .build();

            return NativeMediationAdapterRegistry.build(command.getAdNetworkId(),
                    context,
                    requestData,
                    videoAllowed,
                    listener,
                    MediationLogger.LOGGER,
                    nativeAdConfig

            );
        }

        @NonNull
        @Override
        public NativeMediationAdapter build(@NonNull ShowAdCommand command)
                throws InvalidConfigurationException {

            // The adapter is built straight from the command's native data and callbacks, and it
            // also receives the phased listener.
            return new BelbelixNativeAdapter(
                    context,
                    command.getNativeData(),
                    command.getCallbacks(),
                    videoAllowed,
                    phasedListener,
                    listener,
                    MediationLogger.LOGGER);
        }

        @NonNull
        @Override
        public NativeMediationAdapter build(
                @NonNull GetServerAdCommand command) throws InvalidConfigurationException {

            final String requestData = command.getRequestData();
            final String mediationToken = command.getMediationToken();
            // TextUtils.isEmpty treats null as empty, so a null or empty request data or token
            // throws before any call is built.
            if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(mediationToken)) {
                throw new InvalidConfigurationException("Not all mandatory parameters are present");
            }
            // The server call carries this ad unit, the registry adapters, the native type, the
            // interstitial size, the token and the request data; it is wrapped in a GetAdLoadable
            // for the adapter.
            final GetAdCall call = new GetAdCall(
                    adUnitId,
                    NativeMediationAdapterRegistry.getAvailableAdapters(),
                    AdType.NATIVE,
                    BannerSize.BANNER_SIZE_INTERSTITIAL,
                    mediationToken,
                    requestData,
                    adUnitStorage,
                    new HttpClient()
            );
            final GetAdLoadable loadable = new GetAdLoadable(context, call);
            return new ServerAdNativeMediationAdapter(
                    context,
                    command,
                    videoAllowed,
                    loadable,
                    phasedListener,
                    listener,
                    MediationLogger.LOGGER);
        }
    }

    @NonNull
    private final Loader.Callback templateLoaderCallback = new Loader.Callback() {
        @UiThread
        public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            final DynamicLayoutTemplateLoadable templateLoadable =
                    (DynamicLayoutTemplateLoadable) loadable;
            final DynamicLayoutTemplate template = templateLoadable.getResult();
            if (template != null) {
                adUnitStorage.setDynamicLayoutTemplate(template);
                notifyOnAdLoaded();
            } else {
                callFailureWithInterruptLoadAd(ResponseStatus.ERROR);
            }
        }

        @UiThread
        public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            callFailureWithInterruptLoadAd(ResponseStatus.EMPTY);
        }

        @UiThread
        public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException e) {
            // A ServerException is logged by its message only; any other IOException is logged
            // with its stack trace.
            if (e instanceof ServerException) {
                Logger.error(e.getMessage());
            } else {
                Logger.error(e.getMessage(), e);
            }
            callFailureWithInterruptLoadAd(ResponseStatus.ERROR);
        }
    };

    private final class NativeMediationAdapterListener
            extends BaseMediationAdapterListener<NativeMediationAdapter, NativeAdImpl>
            implements NativeMediationListener {

        /**
         * Prevents a second completion report for the same load. It is reset on every banner load,
         * so a newly loaded ad can complete again.
         */
        private boolean isVideoCompleted;

        private NativeMediationAdapterListener(MediationCommand mediationCommand) {
            super(NativeAdImpl.this, mediationCommand);
        }

        @Override
        protected void onBannerLoaded(@NonNull MediationCommand mediationCommand) {
            super.onBannerLoaded(mediationCommand);

            isVideoCompleted = false;
        }

        @Override
        public final void onVideoComplete() {
            // Events arriving for a command this listener does not recognise are dropped.
            if (isUnknownMediationCommand(mediationCommand)) {
                return;
            }

            onVideoComplete(mediationCommand);
        }

        @CallSuper
        final void onVideoComplete(@NonNull MediationCommand mediationCommand) {
            if (isVideoCompleted) {
                return;
            }

            isVideoCompleted = true;

            Logger.info(String.format("Ad video from [%s] network is completed: ",
                    mediationCommand.getAdNetworkId()));

            Logger.debug("With token: " + mediationCommand.getMediationToken());

            // The completion callback is posted to UI_HANDLER rather than called directly from
            // this method.
            UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    notifyOnAdCompleted();
                }
            });

            // Each completed video is reported once, with the ad unit, the adapters, the native
            // type, the network id and the token, and posted with the application context.
            final VideoReportApiRequest reportApiRequest = new VideoReportApiRequest()
                    .withAdUnitId(adUnitId)
                    .withAvailableAdapters(availableAdapters)
                    .withBannerType(AdType.NATIVE)
                    .withAdNetworkId(mediationCommand.getAdNetworkId())
                    .withMediationToken(mediationCommand.getMediationToken());
            reportApiRequest.post(context.getApplicationContext());
        }
    }
}
