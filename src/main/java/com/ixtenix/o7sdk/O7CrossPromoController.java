/*
 * Listener for ready and closed events of automatic and manual news.
 */
package com.ixtenix.o7sdk;

public interface O7CrossPromoController {

    void onAutoNewsClosed();
    void onManualNewsClosed();
    void onAutoNewsReady(boolean ready);
    void onManualNewsReady(boolean ready);

}
