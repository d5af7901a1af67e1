/*
 * Runs a banner ad inside a given container view. Mediation loading comes from the base class, and
 * a per-command factory builds the adapter: a network adapter from the registry, an HTML adapter
 * for server-supplied markup, or a server-to-server adapter. After a load the impression is
 * registered at once if the container is visible; otherwise a visibility tracker waits for it. A
 * RefreshController reloads the ad on a timer. Impressions and failures start that timer, activity
 * pause and invisibility stop it, and resume clears the stop. The tracker and the controller are
 * the state shared across these callbacks.
 */
package com.belbelix.sdk.banner;

import android.Manifest;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.sdk.banner.adapters.BelbelixBannerAdapter;
import com.belbelix.sdk.banner.adapters.ServerAdBannerMediationAdapter;
import com.belbelix.sdk.banner.listeners.BannerAdCallback;
import com.belbelix.sdk.banner.mediation.BannerMediationAdapter;
import com.belbelix.sdk.banner.mediation.BannerMediationAdapterRegistry;
import com.belbelix.sdk.banner.mediation.BannerMediationListener;
import com.belbelix.sdk.base.AdState;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.BaseAd;
import com.belbelix.sdk.base.BaseMediationAdapterListener;
import com.belbelix.sdk.base.GetClientAdCommand;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.MediationCommand;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.device.DeviceUtils;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.ImpressionOptions;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapterFactory;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.mediation.ViewVisibilityTracker;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.mediation.VisibilityOptions;
import com.belbelix.sdk.network.GetAdCall;
import com.belbelix.sdk.network.GetAdLoadable;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.MediationResponse;
import com.belbelix.sdk.user.UserDataStorage;

class BannerAdImpl extends BaseAd<BannerMediationAdapter>
    implements
    BannerAd,
    RefreshController.Listener,
    ViewVisibilityTracker.Listener {

  @NonNull
  private final ViewGroup containerView;
  @NonNull
  private final RefreshController refreshController;
  @Nullable
  private BannerAdCallback callback;
  @NonNull
  private final VisibilityChecker visibilityChecker;
  @Nullable
  @VisibleForTesting
  ViewVisibilityTracker visibilityTracker;

  BannerAdImpl(@NonNull final Activity activity,
               @NonNull final ViewGroup container,
               @NonNull final String adUnitId,
               @NonNull final BannerSize bannerSize,
               @NonNull final RefreshController refreshController,
               @NonNull final VisibilityChecker visibilityChecker,
               @NonNull final AdUnitStorage adUnitStorage) {

    super(activity,
        adUnitId,
        AdType.BANNER,
        bannerSize,
        BannerMediationAdapterRegistry.getAvailableAdapters(),
        adUnitStorage);
    this.containerView = container;
    this.refreshController = refreshController;
    this.visibilityChecker = visibilityChecker;
    // The controller's timer comes back through onRefresh, which calls reloadAd.
    refreshController.setListener(this);
  }

  @Override
  @RequiresPermission(Manifest.permission.INTERNET)
  @UiThread
  public void onActivityResumed() {
    super.onActivityResumed();

    if (adState == AdState.CLICK) {
      // A zero interval makes the controller fall back to its 30000 ms default until the next
      // mediation response sets a real interval. The ad is then reloaded at once.
      refreshController.setRefreshIntervalMillis(0);
      reloadAd();
    }

    // This only clears the stopped flag. The timer runs only if start was called earlier, by an
    // impression or a failure.
    refreshController.resume();

    if (visibilityTracker != null) {
      visibilityTracker.resume();
    }
  }

  @Override
  @UiThread
  public void onActivityPaused() {
    super.onActivityPaused();

    refreshController.stop();

    if (visibilityTracker != null) {
      visibilityTracker.stop();
    }
  }

  @Override
  @UiThread
  public void onActivityDestroyed() {
    super.onActivityDestroyed();

    refreshController.stop();
    // Destroying the tracker also nulls the reference, so a later resume or pause skips it.
    clearVisibilityTracker();
  }

  @Override
  public boolean isAutoRefreshEnabled() {
    return refreshController.isEnabled();
  }

  @Override
  public void setAutoRefreshEnabled(final boolean enabled) {
    refreshController.enable(enabled);
    Logger.debug("Auto refresh for banner set to " + enabled);
  }

  @Nullable
  @Override
  public BannerAdCallback getCallback() {
    return callback;
  }

  @Override
  public void setCallback(@Nullable final BannerAdCallback callback) {
    this.callback = callback;
  }

  @NonNull
  @Override
  public ViewGroup getContainerView() {
    return containerView;
  }

  @NonNull
  @Override
  public BannerSize getBannerSize() {
    return bannerSize;
  }

  @Override
  protected void loadMediationSuccess(@NonNull final MediationResponse response) {
    // The response interval is in seconds, so 60 gives 60000 ms. A value of 0 or less leaves the
    // controller on its 30000 ms default. The interval is applied before the base class handles
    // the response.
    refreshController.setRefreshIntervalMillis(1000 * response.getRefreshInterval());
    super.loadMediationSuccess(response);
  }

  @NonNull
  @Override
  @UiThread
  protected BannerMediationAdapter buildMediationAdapter(@NonNull final MediationCommand command)
      throws InvalidConfigurationException {
    // A fresh listener per command ties the built adapter's events to this ad and to that command.
    // The factory has build methods for client, show and server commands.
    final BannerMediationAdapterListener listener = new BannerMediationAdapterListener(command);
    return command.buildMediationAdapter(new BannerMediationAdapterFactory(listener));
  }

  @Override
  protected void notifyOnAdLoaded() {

    // A tracker left from a previous load is destroyed first, so its listener cannot register an
    // impression for the new ad.
    clearVisibilityTracker();

    final ImpressionOptions impressionOptions = adUnitStorage.getImpressionOptions();
    // If the container already meets the impression options, the impression is registered now,
    // which also starts the refresh timer. Otherwise a tracker waits for onViewVisible. If no
    // tracker can be made, the load is reported as ERROR, and that path starts the timer so a
    // later reload is attempted.
    if (visibilityChecker.isVisible(containerView, impressionOptions)) {
      registerImpression();
    } else {
      visibilityTracker = getVisibilityTracker(impressionOptions);
      if (visibilityTracker != null) {
        visibilityTracker.setListener(this);
      } else {
        notifyOnAdFailed(ResponseStatus.ERROR);
      }
    }

    if (callback != null) {
      callback.onAdLoaded(this);
    }
  }

  @VisibleForTesting
  @Nullable
  ViewVisibilityTracker getVisibilityTracker(@NonNull final VisibilityOptions impressionOptions) {
    // May return null, which notifyOnAdLoaded reports as a failure.
    return ViewVisibilityTracker.from(containerView, impressionOptions, visibilityChecker);
  }

  @Override
  protected void notifyOnAdFailed(@NonNull final ResponseStatus responseStatus) {
    clearVisibilityTracker();
    // Starting the timer on failure means another load is tried after the interval, 30000 ms when
    // none was set.
    refreshController.start();
    if (callback != null) {
      callback.onAdFailed(this, responseStatus);
    }
  }

  @Override
  protected void notifyOnAdOpened() {

    clearVisibilityTracker();
    // This re-checks the run conditions without changing the started or stopped flags. If the
    // timer is already running nothing changes.
    refreshController.updateRunning();

    if (callback != null) {
      callback.onAdOpened(this);
    }
  }

  @Override
  protected void notifyOnAdClicked() {
    // The reload when the user returns after a click happens in onActivityResumed, which checks
    // for the CLICK state.
    clearVisibilityTracker();

    if (callback != null) {
      callback.onAdClicked(this);
    }
  }

  @Override
  protected void notifyOnAdClosed() {
    clearVisibilityTracker();
    if (callback != null) {
      callback.onAdClosed(this);
    }
  }

  @Override
  @RequiresPermission(Manifest.permission.INTERNET)
  public void onRefresh() {
    reloadAd();
  }

  @Override
  public void onViewVisible(@NonNull final View view) {
    registerImpression();
  }

  @Override
  public void onViewInvisible(@NonNull final View view) {
    // start does not clear the stopped flag. After the view goes invisible, the timer stays off
    // until onActivityResumed calls resume, even if the view becomes visible again.
    refreshController.stop();
  }

  @VisibleForTesting
  void registerImpression() {
    // The timer starts before the readiness check, so a later reload is scheduled even when this
    // impression cannot be registered.
    refreshController.start();
    if (isReady() && adapter != null) {
      adapter.registerImpression();
    } else {
      Logger.info("Can't show ad ID: " + adUnitId + ". Cause it's not ready. State is " + adState);
    }
  }

  private void clearVisibilityTracker() {
    // Destroying and then nulling makes repeated calls a no-op.
    if (visibilityTracker != null) {
      visibilityTracker.destroy();
      visibilityTracker = null;
    }
  }

  @Override
  @RequiresPermission(Manifest.permission.INTERNET)
  public void reloadAd() {
    // Both the refresh timer and the post-click path on resume reach loading through here.
    loadAd();
  }

  /**
   * Adds nothing to the base listener beyond the BannerMediationListener type that the banner
   * adapters take.
   */
  private final class BannerMediationAdapterListener
      extends BaseMediationAdapterListener<BannerMediationAdapter, BannerAdImpl>
      implements BannerMediationListener {

    private BannerMediationAdapterListener(final MediationCommand command) {
      super(BannerAdImpl.this, command);
    }
  }

  @VisibleForTesting
  class BannerMediationAdapterFactory extends MediationAdapterFactory<BannerMediationAdapter> {

    @NonNull
    private final BannerMediationListener listener;
    @NonNull
    private final Activity activity;

    private BannerMediationAdapterFactory(final BannerMediationListener listener) {
      this.listener = listener;
      // The cast relies on the inherited context being the Activity passed to the BannerAdImpl
      // constructor.
      this.activity = (Activity) context;
    }

    @NonNull
    @Override
    public BannerMediationAdapter build(@NonNull final GetClientAdCommand getClientAdCommand)
        throws InvalidConfigurationException {
      final String adNetwork = getClientAdCommand.getAdNetworkId();
      // The request combines the stored user profile, this ad's banner size, the device location
      // and the network's server settings. The registry then picks the adapter by network id.
      final AdRequestData adRequestData = new AdRequestData.Builder()
          .setUserProfile(UserDataStorage.getInstance().getUserData())
          .setBannerSize(bannerSize)
          .setLocation(DeviceUtils.getLocation(context.getApplicationContext()))
          .setServerParameters(getClientAdCommand.getAdNetworkSettings())
          .build();
      return BannerMediationAdapterRegistry.build(
          adNetwork,
          activity,
          containerView,
          adRequestData,
          listener,
          MediationLogger.LOGGER
      );

    }

    @NonNull
    @Override
    public BannerMediationAdapter build(@NonNull final ShowAdCommand showAdCommand)
        throws InvalidConfigurationException {
      // The server supplied ready HTML, which the SDK's own adapter renders using the command's
      // callbacks.
      return new BelbelixBannerAdapter(activity,
          containerView,
          showAdCommand.getHtml(),
          showAdCommand.getCallbacks(),
          listener
      );
    }

    @NonNull
    @Override
    public BannerMediationAdapter build(@NonNull final GetServerAdCommand getServerAdCommand)
        throws InvalidConfigurationException {

      final String requestData = getServerAdCommand.getRequestData();
      final String mediationToken = getServerAdCommand.getMediationToken();
      // TextUtils.isEmpty treats null and "" alike. Either value missing throws
      // InvalidConfigurationException before any network call is built.
      if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(mediationToken)) {
        throw new InvalidConfigurationException("Not all mandatory parameters are present");
      }

      // The nested request reuses this ad's unit id, size and storage with a new HTTP client. The
      // adapter loads it through GetAdLoadable.
      final GetAdCall getAdCall = new GetAdCall(
          adUnitId,
          BannerMediationAdapterRegistry.getAvailableAdapters(),
          AdType.BANNER,
          bannerSize,
          mediationToken,
          requestData,
          adUnitStorage,
          new HttpClient());

      return new ServerAdBannerMediationAdapter(
          activity,
          containerView,
          getServerAdCommand,
          new GetAdLoadable(activity, getAdCall),
          listener
      );
    }
  }
}
