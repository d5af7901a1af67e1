package com.vungle.warren;

/** Stand-in for the Vungle SDK's init callback (not the real SDK). */
public interface InitCallback {

    void onSuccess();

    void onError(Throwable cause);

    void onAutoCacheAdAvailable(String placementId);
}
