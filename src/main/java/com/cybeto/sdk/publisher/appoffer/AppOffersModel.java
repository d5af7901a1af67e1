package com.cybeto.sdk.publisher.appoffer;

/**
 * The offers the game wall shows.
 */
public class AppOffersModel {

    public enum AppOffersState {
        CONNECTED_ONLY, NOT_CONNECTED_ONLY, PENDING_INSTALL_ONLY, NOT_CONNECTED_AND_PENDING_INSTALL
    }
}
