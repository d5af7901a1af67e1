/*
 * Adds one boolean query about resetting automatic news on start.
 */
package com.ixtenix.o7sdk;

public interface O7CrossPromoControllerExtended extends O7CrossPromoController{

    boolean onAutoNewsResetOnStart();

}
