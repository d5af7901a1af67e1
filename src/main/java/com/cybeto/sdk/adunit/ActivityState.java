package com.cybeto.sdk.adunit;

/**
 * Where an ad unit's activity is in its life: STARTING and RESUMED count as visible.
 */
public enum ActivityState {
    /**
     * PAUSED and DESTROYED count as not visible.
     */
    STARTING, RESUMED, PAUSED, DESTROYED
}
