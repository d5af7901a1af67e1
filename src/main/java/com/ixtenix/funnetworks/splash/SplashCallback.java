/*
 * Lets a splash player report when its video starts and when it finishes.
 */
package com.ixtenix.funnetworks.splash;

public interface SplashCallback {

    void onVideoStarted();

    void onVideoCompleted();

}
