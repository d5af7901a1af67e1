/*
 * Keeps a playback position in microseconds that advances with the device's elapsed-realtime clock
 * while started and holds still while stopped, by storing deltaUs, the gap between real time and
 * position.
 */
package com.google.android.bee7.repackaged.exoplayer;

import android.os.SystemClock;

/* package */ class MediaClock {

  private boolean started;
  private long deltaUs;
  private long positionUs;

  public void start() {
    if (!started) {
      started = true;
      deltaUs = elapsedRealtimeMinus(positionUs);
    }
  }

  public void stop() {
    if (started) {
      positionUs = elapsedRealtimeMinus(deltaUs);
      started = false;
    }
  }

  public void setPositionUs(long positionUs) {
    this.positionUs = positionUs;
    deltaUs = elapsedRealtimeMinus(positionUs);
  }

  public long getPositionUs() {
    return started ? elapsedRealtimeMinus(deltaUs) : positionUs;
  }

  /**
   * Milliseconds are turned into microseconds before subtracting, so 5000 ms minus an offset of
   * 2,000,000 gives 3,000,000.
   */
  private long elapsedRealtimeMinus(long toSubtractUs) {
    return (SystemClock.elapsedRealtime() * 1000) - toSubtractUs;
  }

}
