/*
 * Posts one delayed refresh on a Handler bound to the constructing thread's Looper. It runs only
 * while enabled, started, not stopped and with a positive interval. Every flag change calls
 * updateRunning, which posts or removes the runnable only when the running state flips. After
 * firing, running is cleared, so the next cycle starts only when a later start, resume or enable
 * call finds all conditions true again.
 */
package com.belbelix.sdk.banner;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.logger.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

class RefreshController {

  interface Listener {
    void onRefresh();
  }

  private static final int DEFAULT_REFRESH_MILLIS = 30000;

  @NonNull
  private final Handler handler;
  @Nullable
  private volatile Runnable runnable;
  @Nullable
  private volatile Listener listener;
  private boolean started;
  private boolean stopped;
  /**
   * -1 means unset. Any value of 0 or less falls back to DEFAULT_REFRESH_MILLIS.
   */
  private int refreshIntervalMillis = -1;
  private AtomicBoolean enabled;
  private AtomicBoolean running;

  RefreshController() {
    this.handler = new Handler();
    this.enabled = new AtomicBoolean(true);
    this.running = new AtomicBoolean(false);
  }

  synchronized void setListener(@Nullable final Listener listener) {
    this.listener = listener;
  }

  private int getRefreshIntervalMillis() {
    // For example, 0 gives 30000 and 45000 gives 45000. The positive-interval check in
    // updateRunning therefore always passes.
    return refreshIntervalMillis > 0 ? refreshIntervalMillis : DEFAULT_REFRESH_MILLIS;
  }

  void setRefreshIntervalMillis(final int intervalMillis) {
    // A pending runnable keeps the delay it was posted with. The new value applies from the next
    // post.
    this.refreshIntervalMillis = intervalMillis;
  }

  void enable(final boolean enabled) {
    this.enabled.set(enabled);
    updateRunning();
  }

  boolean isEnabled() {
    return enabled.get();
  }

  @UiThread
  void start() {
    started = true;
    updateRunning();
  }

  @UiThread
  void resume() {
    stopped = false;
    updateRunning();
  }

  @UiThread
  void stop() {
    stopped = true;
    updateRunning();
  }

  void updateRunning() {
    final boolean shouldRun = enabled.get() && started && !stopped && getRefreshIntervalMillis() > 0;

    synchronized (this) {
      // Acting only on a change means repeated calls while running do not repost, so the countdown
      // is not reset.
      if (shouldRun != running.get()) {
        running.set(shouldRun);
        if (shouldRun) {
          handler.removeCallbacks(runnable);
          // The runnable captures the listener current at post time. A later setListener does not
          // affect an already-posted refresh.
          runnable = new RefreshRunnable(listener);
          handler.postDelayed(runnable, getRefreshIntervalMillis());
          Logger.debug("Auto refresh for banner is enabled: " + getRefreshIntervalMillis() + "ms");
        } else {
          handler.removeCallbacks(runnable);
          Logger.warn("Auto refresh for banner is disabled");
        }
      }

    }
  }

  private final class RefreshRunnable implements Runnable {

    @Nullable
    private final Listener listener;

    private RefreshRunnable(final Listener listener) {
      this.listener = listener;
    }

    @Override
    public void run() {
      // running is checked so that a refresh cancelled after posting does nothing. Clearing it
      // afterwards keeps the timer from repeating on its own.
      handler.removeCallbacks(this);
      if (running.get()) {
        if (listener != null) {
          listener.onRefresh();
        }
        running.set(false);
      }
    }
  }

}
