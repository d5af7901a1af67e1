package com.vungle.warren;

/** Stand-in for the Vungle SDK's load callback (not the real SDK). */
public interface LoadAdCallback {

    void onAdLoad(String placementId);

    void onError(String placementId, Throwable cause);
}
