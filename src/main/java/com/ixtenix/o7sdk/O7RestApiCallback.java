/*
 * Receives an integer status code and the response body text.
 */
package com.ixtenix.o7sdk;

public interface O7RestApiCallback {

    void onResponse(int code, String body);
}
