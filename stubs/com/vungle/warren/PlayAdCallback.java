package com.vungle.warren;

/** Stand-in for the Vungle SDK's play callback (not the real SDK). */
public interface PlayAdCallback {

    void onAdStart(String placementId);

    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    void onError(String placementId, Throwable cause);
}
