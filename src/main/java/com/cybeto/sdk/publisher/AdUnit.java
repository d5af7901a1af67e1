package com.cybeto.sdk.publisher;

/**
 * An ad unit the publisher serves besides the game wall, such as the rewarded video.
 */
public interface AdUnit {

    /**
     * Each unit decides for itself what counts as a visible activity.
     */
    boolean hasVisibleActivity();
}
