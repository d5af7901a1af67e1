package com.cybeto.sdk.common;

/**
 * Told when the publisher becomes enabled or disabled by its configuration.
 */
public interface OnEnableChangeListener {

    /**
     * isEnabled is the publisher's new state, true when it turns on.
     */
    void onEnableChange(boolean isEnabled);
}
